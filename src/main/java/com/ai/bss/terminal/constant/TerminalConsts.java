/*
 * Holds the default customer ID, 1L, as a shared constant.
 */
package com.ai.bss.terminal.constant;

public class TerminalConsts {

	/** 默认客户ID */
	public static final Long custId = 1L;
}
