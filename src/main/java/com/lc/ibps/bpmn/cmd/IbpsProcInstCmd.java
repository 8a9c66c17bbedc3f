/*
 * ProcInstCmd subtype that adds no members; BpmFormService sets form options on it.
 */
package com.lc.ibps.bpmn.cmd;

import com.lc.ibps.bpmn.api.cmd.ProcInstCmd;

public class IbpsProcInstCmd extends ProcInstCmd {
}
