/*
 * Looks up a single device and deletes devices in bulk through TerminalRepository.
 */
package com.ai.bss.terminal.service;

import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.repository.TerminalRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TerminalService {

	@Autowired
	TerminalRepository terminalRepository;

	/**
	 * Unwraps the Optional to null when no device has this ID.
	 */
	public Terminal findTerminalByResoureId(String resourceId) {
		return terminalRepository.findById(resourceId).orElse(null);
	}

	@Transactional
	public void deleteBatchTerminal(List<String> resourceIds) {
		// Runs under @Transactional because a derived delete needs an active transaction; IDs with
		// no matching row are simply not deleted.
		terminalRepository.deleteByResourceIdIn(resourceIds);
	}
}
