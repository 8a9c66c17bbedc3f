/*
 * Carries exactly the fields of BpmActionRejectVo under its own type name.
 */
package com.lc.ibps.bpmn.vo;

public class BpmActionRejectStarterVo extends BpmActionRejectVo {
}
