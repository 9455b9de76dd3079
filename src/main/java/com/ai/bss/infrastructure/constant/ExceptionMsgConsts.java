/*
 * Builds Chinese error messages by appending a fixed suffix to a parameter name, e.g.
 * illegalParam("apiName") gives "apiName参数非法!".
 */
package com.ai.bss.infrastructure.constant;

public class ExceptionMsgConsts {

	public static String paramNotNull(String name) {
		return name + "不得为空!";
	}

	public static String illegalParam(String name) {
		return name + "参数非法!";
	}

	public static String paramNotExist(String name) {
		return name + "不存在!";
	}
}
