/*
 * Delivers one message to one subscriber over HTTP, Kafka, RabbitMQ, RocketMQ or MQTT, and finds
 * an existing HTTP or Kafka subscription by its destination. Every send builds its own client or
 * connection and releases it before returning, so calls share no connection state; the only shared
 * members are the repository and the MQTT broker URL from configuration. Failures inside the try
 * blocks are logged with the subscriber ID and returned as null for HTTP or false for the others.
 * HTTP returns the status code as text, so a 500 reply still counts as delivered here.
 */
package com.ai.bss.terminalSubscribePush.service.impl;

import com.ai.bss.terminal.event.model.APISubscriber;
import com.ai.bss.terminal.event.repository.APISubscriberRepository;
import com.ai.bss.terminalSubscribePush.dto.KafkaParametersDto;
import com.ai.bss.terminalSubscribePush.service.SubscribeSendService;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SubscribeSendServiceImpl implements SubscribeSendService {

	private static final Logger log = LoggerFactory.getLogger(SubscribeSendServiceImpl.class);

	@Autowired
	APISubscriberRepository apiSubscriberRepository;

	/**
	 * Required: when there is no mqtt.broker.url property and no default, the bean cannot be
	 * created at startup.
	 */
	@Value("${mqtt.broker.url}")
	private String mqttBrokerUrl;

	@Override
	public APISubscriber findByParamsAndApiNameAndUrl(String targetValue, String apiName, String url,
			String subscriberDataType) {
		// The database narrows the rows by target, API, type HTTP and data type, then the url is
		// compared in memory; the first match wins, and null means there is none.
		return apiSubscriberRepository
				.findByTargetValueAndApiNameAndTypeAndSubscriberDataType(targetValue, apiName, "HTTP", subscriberDataType)
				.stream().filter(s -> Objects.equals(s.getUrl(), url)).findFirst().orElse(null);
	}

	@Override
	public APISubscriber findByParamsAndApiNameAndKafkaServersAndKafkaTopic(String targetValue, String apiName,
			String kafkaServers, String kafkaTopic, String subscriberDataType) {
		return apiSubscriberRepository
				.findByTargetValueAndApiNameAndTypeAndSubscriberDataType(targetValue, apiName, "KAFKA", subscriberDataType)
				.stream().filter(s -> {
					// Each candidate's params JSON is parsed, so servers k:9092 with topic t2 do
					// not match a row stored with t1.
					KafkaParametersDto kafka = JSON.parseObject(s.getParams(), KafkaParametersDto.class);
					return Objects.equals(kafka.getKafkaServers(), kafkaServers)
							&& Objects.equals(kafka.getKafkaTopic(), kafkaTopic);
				}).findFirst().orElse(null);
	}

	@Override
	public String sendMsgToUrlWithHead(String subscriberId, String url, String content, JSONObject head) {
		// The 10-second timeout limits the wait for the response. A malformed url makes URI.create
		// throw here, outside the try, so the exception reaches the caller instead of becoming
		// null.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10))
				.header("Content-Type", "application/json;charset=UTF-8")
				.POST(HttpRequest.BodyPublishers.ofString(content, StandardCharsets.UTF_8));
		// setHeader replaces earlier values, so a head entry named Content-Type overrides the JSON
		// default; each value is turned into text with String.valueOf.
		if (head != null) {
			for (Map.Entry<String, Object> entry : head.entrySet()) {
				request.setHeader(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
		try {
			// A new client is built for every call; the body is discarded because only the status
			// code is returned, e.g. "200".
			HttpResponse<Void> response = HttpClient.newHttpClient().send(request.build(),
					HttpResponse.BodyHandlers.discarding());
			return String.valueOf(response.statusCode());
		} catch (Exception e) {
			log.error("HTTP推送失败，订阅ID：" + subscriberId, e);
			return null;
		}
	}

	@Override
	public Boolean sendForKafka(String subscriberId, String kafkaServers, String kafkaTopic, String content) {
		Properties props = new Properties();
		props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaServers);
		props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
		props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
		// Limits to 10 seconds how long send blocks while fetching metadata when the servers
		// cannot be reached.
		props.put(ProducerConfig.MAX_BLOCK_MS_CONFIG, 10000);
		// Closing the producer at the end of the block flushes and releases it; a new producer is
		// built for every message.
		try (KafkaProducer<String, String> producer = new KafkaProducer<>(props)) {
			// get() waits for the broker's acknowledgement, so true means the record was written;
			// using subscriberId as the key sends each subscriber's records to the same partition.
			producer.send(new ProducerRecord<>(kafkaTopic, subscriberId, content)).get();
			return true;
		} catch (Exception e) {
			log.error("Kafka推送失败，订阅ID：" + subscriberId, e);
			return false;
		}
	}

	@Override
	public Boolean sendForRabbitMq(String subscriberId, String host, Integer port, String user, String password,
			String virtualHost, String exchangeName, String routingKey, String content) {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(host);
		// port is unboxed here, before the try, so a null port throws to the caller instead of
		// returning false.
		factory.setPort(port);
		factory.setUsername(user);
		factory.setPassword(password);
		factory.setVirtualHost(virtualHost);
		// Both resources close when the block ends, with the channel closing before the
		// connection.
		try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
			// There are no properties, publisher confirms or mandatory flag, so true means the
			// message was written to the channel; an exchange with no matching binding drops the
			// message without any error.
			channel.basicPublish(exchangeName, routingKey, null, content.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (Exception e) {
			log.error("RabbitMQ推送失败，订阅ID：" + subscriberId, e);
			return false;
		}
	}

	@Override
	public Boolean sendForRocketMq(String subscriberId, String nameServerAddress, String groupName, String topic,
			String tag, String content) {
		DefaultMQProducer producer = new DefaultMQProducer(groupName);
		producer.setNamesrvAddr(nameServerAddress);
		try {
			// start must come before send, and the shutdown in finally runs even when start or
			// send fails.
			producer.start();
			// Any other status, such as a flush timeout, counts as a failure.
			return producer.send(new Message(topic, tag, content.getBytes(StandardCharsets.UTF_8)))
					.getSendStatus() == SendStatus.SEND_OK;
		} catch (Exception e) {
			log.error("RocketMQ推送失败，订阅ID：" + subscriberId, e);
			return false;
		} finally {
			producer.shutdown();
		}
	}

	/**
	 * 以订阅的用户名、密码连接配置的 Broker 发布；另用一个客户端ID，订阅者以订阅的客户端ID保持连接
	 */
	@Override
	public Boolean sendForMqtt(String subscriberId, String clientId, String userName, String password, String topic,
			String content) {
		MqttConnectOptions options = new MqttConnectOptions();
		options.setUserName(userName);
		// The password is optional; the null check avoids calling toCharArray on null.
		if (password != null) {
			options.setPassword(password.toCharArray());
		}
		// The suffix gives this publisher a client ID of its own, e.g. c1 with subscriber 7
		// becomes c1-push-7, because connecting as c1 would make the broker drop the session the
		// subscriber holds under that ID. MemoryPersistence keeps in-flight state in memory only.
		try (MqttClient client = new MqttClient(mqttBrokerUrl, clientId + "-push-" + subscriberId,
				new MemoryPersistence())) {
			client.connect(options);
			try {
				// Publishes at QoS 1 (at least once) and not retained; this synchronous client
				// waits for the broker's acknowledgement before returning.
				client.publish(topic, content.getBytes(StandardCharsets.UTF_8), 1, false);
			} finally {
				// Disconnects in finally, so a failed publish still ends the session; the
				// isConnected check skips this when the connection has already dropped.
				if (client.isConnected()) {
					client.disconnect();
				}
			}
			return true;
		} catch (Exception e) {
			log.error("MQTT推送失败，订阅ID：" + subscriberId, e);
			return false;
		}
	}
}
