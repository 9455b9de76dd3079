/*
 * A relation is deleted when either of its sides appears in the matching list, so passing one list
 * twice removes every relation that touches those devices.
 */
package com.ai.bss.terminal.repository;

import com.ai.bss.terminal.model.TerminalRelation;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TerminalRelationRepository extends JpaRepository<TerminalRelation, Long> {

	void deleteByResourceIdInOrRelResourceIdIn(List<String> resourceIds, List<String> relResourceIds);
}
