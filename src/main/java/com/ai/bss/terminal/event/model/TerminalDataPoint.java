/*
 * Adds a data point ID to the event fields; equals and hashCode also compare the inherited fields.
 */
package com.ai.bss.terminal.event.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 解析后的数据
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TerminalDataPoint extends TerminalEvent {

	private String dataPointId;
}
