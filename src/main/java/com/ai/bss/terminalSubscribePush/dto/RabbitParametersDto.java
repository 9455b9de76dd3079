/*
 * Connection and routing fields for sendForRabbitMq; port must be set because it is unboxed into
 * an int.
 */
package com.ai.bss.terminalSubscribePush.dto;

import lombok.Data;

/**
 * RabbitMQ 推送参数
 */
@Data
public class RabbitParametersDto {

	private String host;

	private Integer port;

	private String user;

	private String password;

	private String virtualHost;

	private String exchangeName;

	private String routingKey;
}
