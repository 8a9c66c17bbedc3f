/*
 * Read-only view of an id, a display name and a party type string.
 */
package com.lc.ibps.api.base.model;

public interface PartyEntity {
	String getId();

	String getName();

	String getPartyType();
}
