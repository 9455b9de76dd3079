/*
 * JPA device row, keyed by its string resource ID, storing the ID of its product spec.
 */
package com.ai.bss.terminal.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "cb_terminal")
public class Terminal {

	/** 设备ID */
	@Id
	private String resourceId;

	/** 产品ID */
	private Long specId;
}
