/*
 * Carries exactly the base action fields under its own type name.
 */
package com.lc.ibps.bpmn.vo;

public class BpmActionSaveVo extends BpmActionBaseVo {
}
