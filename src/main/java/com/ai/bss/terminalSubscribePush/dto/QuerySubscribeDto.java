package com.ai.bss.terminalSubscribePush.dto;

import lombok.Data;

/**
 * 订阅查询条件
 */
@Data
public class QuerySubscribeDto {

	private String targetValue;

	private String subscribeTarget;

	private String subscribeType;

	private String subscriberDataType;

	private String apiName;

	/**
	 * Rejected with code 10012 when subscribeType is HTTP.
	 */
	private String topic;

	private String url;

	private String status;
}
