/*
 * Adds a warning ID to the event fields; equals and hashCode also compare the inherited fields.
 */
package com.ai.bss.terminal.event.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 业务告警
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TerminalBssAlarm extends TerminalEvent {

	private String warnId;
}
