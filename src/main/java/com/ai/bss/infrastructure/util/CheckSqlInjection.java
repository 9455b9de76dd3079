/*
 * Rejects an object if any String field it declares holds quotes, backslashes, semicolons, comment
 * markers or whole-word SQL keywords, matched case-insensitively. Fields are read through
 * reflection, and the first field that matches raises code 10012 naming that field.
 */
package com.ai.bss.infrastructure.util;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.constant.ExceptionMsgConsts;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

public class CheckSqlInjection {

	// 引号、反斜杠、分号、注释，或拼入未加引号的条件时可改变语义的关键字
	private static final Pattern INJECTION = Pattern
			.compile("['\\\\;]|--|/\\*|#|\\b(or|and|union|select|insert|update|delete|drop|exec)\\b", Pattern.CASE_INSENSITIVE);

	/**
	 * 检查对象的字符串字段，含有可跳出SQL语句的内容则拒绝
	 */
	public static void checkObject(Object object) {
		if (object == null) {
			return;
		}
		// getDeclaredFields covers this class only, so inherited String fields are not checked.
		for (Field field : object.getClass().getDeclaredFields()) {
			if (field.getType() != String.class) {
				continue;
			}
			field.setAccessible(true);
			try {
				Object value = field.get(object);
				// The match is whole-word: "1 or 1=1" fails on or, but "order" passes because \b
				// needs a boundary after "or".
				if (value != null && INJECTION.matcher((String) value).find()) {
					throw new BaseException("10012", ExceptionMsgConsts.illegalParam(field.getName()));
				}
			} catch (IllegalAccessException e) {
				throw new BaseException(e.getMessage());
			}
		}
	}
}
