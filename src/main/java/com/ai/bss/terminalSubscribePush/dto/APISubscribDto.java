package com.ai.bss.terminalSubscribePush.dto;

import lombok.Data;

/**
 * 订阅请求
 */
@Data
public class APISubscribDto {

	/** 设备ID或产品ID */
	private String targetValue;

	/** 订阅对象的类别，如设备、产品 */
	private String subscribeTarget;

	/** 推送方式：HTTP、KAFKA、RABBITMQ、ROCKETMQ、MQTT */
	private String subscribeType;

	/**
	 * After addSubscribe it holds the new IDs separated by spaces; trim it before splitting.
	 */
	private String subscriberId;

	private String customerId;

	/** 订阅服务，多个以逗号分隔 */
	private String apiName;

	private String subscriberDataType;

	/** 推送参数：HTTP 为 subscribeUrl 与 headers，其他方式为对应 *ParametersDto 的字段 */
	private Object parameters;
}
