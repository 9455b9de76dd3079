/*
 * Deletes every relation that involves any of the given devices, inside a transaction of its own.
 */
package com.ai.bss.terminal.service;

import com.ai.bss.terminal.repository.TerminalRelationRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TerminalRelationService {

	@Autowired
	TerminalRelationRepository terminalRelationRepository;

	/**
	 * 删除这些设备所在的全部关系
	 */
	@Transactional
	public void deleteBatchRelations(List<String> resourceIds) {
		// The same list serves for both sides: for devices 1 and 2 with relations (1,3), (3,4) and
		// (5,2), only (3,4) survives. A derived delete needs an active transaction, which
		// @Transactional supplies.
		terminalRelationRepository.deleteByResourceIdInOrRelResourceIdIn(resourceIds, resourceIds);
	}
}
