package com.lc.ibps.bpmn.persistence.entity;

// a finished instance: the same columns as the running one (table ibps_bpm_inst_his)
public class BpmInstHisPo extends BpmInstPo {
	/**
	 * This class adds no fields, so every column added to BpmInstPo also applies to history rows.
	 */
	private static final long serialVersionUID = 1L;
}
