/*
 * JPA row linking a product's message spec to a topic; specId has no generator, so every insert
 * must supply it, as PushExample does with 1.
 */
package com.ai.bss.terminal.message.spec.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 产品（resourceSpecId）的消息规格
 */
@Data
@Entity
@Table(name = "cb_terminal_message_spec")
public class TerminalMessageSpec {

	@Id
	private Long specId;

	private Long resourceSpecId;

	/** 上行消息规格 */
	private Long upSpecId;

	private String messageTopic;
}
