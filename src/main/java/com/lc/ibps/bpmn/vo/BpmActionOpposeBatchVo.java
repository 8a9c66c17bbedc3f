/*
 * Carries exactly the fields of BpmActionAgreeBatchVo under its own type name.
 */
package com.lc.ibps.bpmn.vo;

public class BpmActionOpposeBatchVo extends BpmActionAgreeBatchVo {
}
