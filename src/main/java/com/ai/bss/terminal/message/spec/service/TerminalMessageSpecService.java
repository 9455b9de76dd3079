/*
 * Passes spec lookups straight to the repository, with no caching or validation; each method
 * returns null when nothing matches.
 */
package com.ai.bss.terminal.message.spec.service;

import com.ai.bss.terminal.message.spec.model.TerminalMessageSpec;
import com.ai.bss.terminal.message.spec.repository.TerminalMessageSpecRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TerminalMessageSpecService {

	@Autowired
	TerminalMessageSpecRepository terminalMessageSpecRepository;

	public TerminalMessageSpec findBySpecIdAndResourceSpecId(Long specId, Long resourceSpecId) {
		return terminalMessageSpecRepository.findBySpecIdAndResourceSpecId(specId, resourceSpecId);
	}

	/**
	 * Finds the same row as findById, but returns null rather than an Optional when the row is
	 * absent.
	 */
	public TerminalMessageSpec findBySpecId(Long specId) {
		return terminalMessageSpecRepository.findBySpecId(specId);
	}

	/**
	 * Looks up a spec by topic within one product: topic uploadInfo with product 100 finds the
	 * spec-1 row that PushExample inserts.
	 */
	public TerminalMessageSpec findByMessageTopicAndResoureSpecId(String messageTopic, Long resourceSpecId) {
		return terminalMessageSpecRepository.findByMessageTopicAndResourceSpecId(messageTopic, resourceSpecId);
	}
}
