/*
 * Looks up a user's default opinion for an action by handing the action and user id straight to
 * BpmCommonStatmentRepository, which also decides what is returned.
 */
package com.lc.ibps.bpmn.service;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;
import com.lc.ibps.bpmn.repository.BpmCommonStatmentRepository;

@Service
public class BpmCommonStatmentService {
	@Resource
	private BpmCommonStatmentRepository bpmCommonStatmentRepository;

	// the user's default opinion for the action, null when none
	public BpmCommonStatmentPo getDefault(String action, String userId) { return bpmCommonStatmentRepository.getDefault(action, userId); }
}
