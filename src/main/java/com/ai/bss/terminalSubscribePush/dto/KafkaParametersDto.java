/*
 * Parsed back from a stored params JSON so that Kafka subscriptions can be matched by servers and
 * topic.
 */
package com.ai.bss.terminalSubscribePush.dto;

import lombok.Data;

/**
 * Kafka 推送参数
 */
@Data
public class KafkaParametersDto {

	private String kafkaServers;

	private String kafkaTopic;
}
