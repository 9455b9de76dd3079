/*
 * Device repository keyed by resource ID, with a derived delete for many IDs at once.
 */
package com.ai.bss.terminal.repository;

import com.ai.bss.terminal.model.Terminal;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TerminalRepository extends JpaRepository<Terminal, String> {

	void deleteByResourceIdIn(List<String> resourceIds);
}
