package com.lc.ibps.office.jd.entity;

import java.util.function.Function;

import com.lc.ibps.common.desktop.entity.Infobox;

// One dashboard box for the async worker: the function that fills the box, and the box
public class DashboardEntity {
	/**
	 * Returns Void, so it can only return null. Its effect is the change it makes to the infobox.
	 */
	private final Function<Infobox, Void> function;
	private final Infobox infobox;

	public DashboardEntity(Function<Infobox, Void> function, Infobox infobox) {
		this.function = function;
		this.infobox = infobox;
	}

	public Function<Infobox, Void> getFunction() {
		return function;
	}

	public Infobox getInfobox() {
		return infobox;
	}
}
