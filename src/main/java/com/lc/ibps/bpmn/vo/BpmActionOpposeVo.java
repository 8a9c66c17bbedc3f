/*
 * Carries exactly the fields of BpmActionAgreeVo under its own type name.
 */
package com.lc.ibps.bpmn.vo;

public class BpmActionOpposeVo extends BpmActionAgreeVo {
}
