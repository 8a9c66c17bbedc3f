package com.lc.ibps.bpmn.helper;

import java.util.List;

import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;

public class BpmInstBuilder {
	public static void build(List<BpmInstPo> list) {
		throw new UnsupportedOperationException("instance list display data");
	}
}
