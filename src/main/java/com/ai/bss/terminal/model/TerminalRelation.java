/*
 * JPA row linking two devices by resource ID; relationId comes from a database identity column, so
 * inserts may leave it out, as the test's SQL does.
 */
package com.ai.bss.terminal.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 两个设备之间的关系
 */
@Data
@Entity
@Table(name = "cb_terminal_relation")
public class TerminalRelation {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long relationId;

	private String resourceId;

	private String relResourceId;
}
