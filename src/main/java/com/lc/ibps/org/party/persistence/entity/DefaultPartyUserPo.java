/*
 * PartyUserPo subtype that adds no fields or behavior of its own.
 */
package com.lc.ibps.org.party.persistence.entity;

public class DefaultPartyUserPo extends PartyUserPo {
	private static final long serialVersionUID = 1L;
}
