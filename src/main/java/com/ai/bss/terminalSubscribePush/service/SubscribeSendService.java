/*
 * Contract for finding an existing HTTP or Kafka subscription and for sending one message to a
 * subscriber over each transport. In the implementation, subscriberId labels the log lines and
 * also serves as the Kafka record key and part of the MQTT client ID.
 */
package com.ai.bss.terminalSubscribePush.service;

import com.ai.bss.terminal.event.model.APISubscriber;
import com.alibaba.fastjson.JSONObject;

public interface SubscribeSendService {

	/**
	 * Null when no HTTP row for this target, API and data type has exactly this url.
	 */
	APISubscriber findByParamsAndApiNameAndUrl(String targetValue, String apiName, String url,
			String subscriberDataType);

	APISubscriber findByParamsAndApiNameAndKafkaServersAndKafkaTopic(String targetValue, String apiName,
			String kafkaServers, String kafkaTopic, String subscriberDataType);

	/**
	 * HTTP POST，返回响应状态码
	 */
	String sendMsgToUrlWithHead(String subscriberId, String url, String content, JSONObject head);

	/**
	 * True once the broker acknowledges the record, and false on any failure.
	 */
	Boolean sendForKafka(String subscriberId, String kafkaServers, String kafkaTopic, String content);

	Boolean sendForRabbitMq(String subscriberId, String host, Integer port, String user, String password,
			String virtualHost, String exchangeName, String routingKey, String content);

	/**
	 * True only when RocketMQ reports SEND_OK.
	 */
	Boolean sendForRocketMq(String subscriberId, String nameServerAddress, String groupName, String topic, String tag,
			String content);

	/**
	 * 发布到配置 mqtt.broker.url 指定的 Broker
	 */
	Boolean sendForMqtt(String subscriberId, String clientId, String userName, String password, String topic,
			String content);
}
