/*
 * Field names match the keys of the JSON event passed to handleMessage.
 */
package com.ai.bss.terminal.event.model;

import lombok.Data;

/**
 * 终端上报的原始数据
 */
@Data
public class TerminalEvent {

	private String resourceId;

	private String resourceSpecId;

	private String eventSpecId;

	private Object data;
}
