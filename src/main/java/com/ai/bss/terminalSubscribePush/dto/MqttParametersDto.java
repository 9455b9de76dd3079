package com.ai.bss.terminalSubscribePush.dto;

import lombok.Data;

/**
 * MQTT 推送参数，连接的 Broker 地址由配置 mqtt.broker.url 指定
 */
@Data
public class MqttParametersDto {

	/**
	 * Pushes connect as clientId-push-subscriberId, e.g. c1-push-7.
	 */
	private String clientId;

	private String userName;

	private String password;

	private String topic;
}
