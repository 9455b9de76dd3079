/*
 * Spring Boot test that starts real receivers on loopback once per class (an HTTP server, a Qpid
 * AMQP broker, a RocketMQ name server and broker, a Moquette MQTT broker, plus Spring's embedded
 * Kafka). It then registers subscriptions through SubscribeDeviceDataService, feeds JSON device
 * messages to TerminalSubscribePushService.handleMessage and checks what each receiver got. The
 * receivers and the received queue are static and shared by every test. The database is reset by
 * clean.sql and reseeded by messageSpecs before each test.
 */
package com.ai.bss.terminalSubscribePush.service;

import static com.ai.bss.terminalSubscribePush.service.SubscribeDeviceDataServiceTest.assertCode;
import static com.ai.bss.terminalSubscribePush.service.SubscribeDeviceDataServiceTest.dto;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.abc.exception.BaseException;
import com.ai.bss.terminal.event.model.APISubscriber;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.qpid.server.SystemLauncher;
import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.client.consumer.DefaultMQPullConsumer;
import org.apache.rocketmq.client.consumer.PullStatus;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.jdbc.Sql;

/**
 * 推送：每种方式推送到本机回环地址上真实运行的 Broker（Kafka、Qpid、RocketMQ、Moquette）或 HTTP 接收端
 */
@SpringBootTest
@EmbeddedKafka(partitions = 1, topics = "pushTopic")
@Sql("/clean.sql")
class TerminalSubscribePushServiceTest {

	/**
	 * Message for device 11 of spec 100 with eventSpecId 2; the tests expect it to reach
	 * uploadInfo subscriptions with data type "1", and they check that data.t is still 21 on
	 * arrival.
	 */
	static final String RAW = "{\"eventSpecId\":\"2\",\"resourceSpecId\":\"100\",\"resourceId\":\"11\",\"data\":{\"t\":21}}";

	/** HTTP 接收端收到的请求：路径、请求头 token、内容 */
	static final BlockingQueue<String[]> received = new LinkedBlockingQueue<>();

	/**
	 * Picked in a static initializer because mqttBroker reads it before the Spring context starts,
	 * which is earlier than startReceivers launches Moquette on it.
	 */
	static final int mqttPort = freePort();

	/**
	 * One directory for the whole class; the Qpid work dir, the RocketMQ key-value file and the
	 * RocketMQ message store all live under it.
	 */
	@TempDir
	static Path tmp;

	static HttpServer http;
	static SystemLauncher qpid;
	static int amqpPort;
	static NamesrvController namesrv;
	static BrokerController broker;
	static String nameServer;
	static Server mqtt;

	@Autowired
	TerminalSubscribePushService terminalSubscribePushService;

	@Autowired
	SubscribeDeviceDataService subscribeDeviceDataService;

	@Autowired
	JdbcTemplate jdbcTemplate;

	@Autowired
	EmbeddedKafkaBroker kafka;

	@DynamicPropertySource
	static void mqttBroker(DynamicPropertyRegistry registry) {
		// The supplier hands any bean reading mqtt.broker.url the port that Moquette will listen
		// on.
		registry.add("mqtt.broker.url", () -> "tcp://127.0.0.1:" + mqttPort);
	}

	static int freePort() {
		// Binding port 0 lets the OS choose an unused port; the socket is closed on return so a
		// broker can bind that port afterwards.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@BeforeAll
	static void startReceivers() throws Exception {
		// Port 0 lets the OS pick the port, which subscribeHttp reads back through getAddress;
		// backlog 0 means the system default.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			// Records the path, the first "token" header (null when absent) and the UTF-8 body for
			// receivedAt to check.
			received.add(new String[] { exchange.getRequestURI().getPath(),
					exchange.getRequestHeaders().getFirst("token"),
					new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) });
			// A length of -1 sends 200 with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		http.start();

		amqpPort = freePort();
		qpid = new SystemLauncher();
		// In-memory Qpid built from the classpath /qpid.json, with the context variables
		// qpid.amqp_port and qpid.work_dir set to the free port and the temp directory.
		qpid.startup(Map.of("type", "Memory", "startupLoggedToSystemOut", false, "initialConfigurationLocation",
				TerminalSubscribePushServiceTest.class.getResource("/qpid.json").toExternalForm(), "context",
				Map.of("qpid.amqp_port", amqpPort, "qpid.work_dir", tmp.resolve("qpid").toString())));

		// Sets the remoting version property that RocketMQ's RemotingCommand reads to the
		// library's current version, before any RocketMQ component is created.
		System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
		NamesrvConfig namesrvConfig = new NamesrvConfig();
		// Keeps the name server's key-value file inside the temporary directory.
		namesrvConfig.setKvConfigPath(tmp.resolve("kvConfig.json").toString());
		NettyServerConfig namesrvNetty = new NettyServerConfig();
		namesrvNetty.setListenPort(freePort());
		namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
		namesrv.initialize();
		namesrv.start();
		nameServer = "127.0.0.1:" + namesrvNetty.getListenPort();
		BrokerConfig brokerConfig = new BrokerConfig();
		brokerConfig.setBrokerIP1("127.0.0.1");
		brokerConfig.setNamesrvAddr(nameServer);
		// Lets the first send to pushTopic create the topic, since nothing declares it beforehand.
		brokerConfig.setAutoCreateTopicEnable(true);
		NettyServerConfig brokerNetty = new NettyServerConfig();
		brokerNetty.setListenPort(freePort());
		MessageStoreConfig store = new MessageStoreConfig();
		store.setStorePathRootDir(tmp.resolve("store").toString());
		store.setStorePathCommitLog(tmp.resolve("store/commitlog").toString());
		// 4 * 1024 * 1024 = 4,194,304 bytes per commit-log file, far below RocketMQ's 1 GiB
		// default, keeping the temp store small.
		store.setMappedFileSizeCommitLog(4 * 1024 * 1024);
		broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), store);
		broker.initialize();
		broker.start();

		Properties mqttConfig = new Properties();
		mqttConfig.setProperty("host", "127.0.0.1");
		mqttConfig.setProperty("port", String.valueOf(mqttPort));
		mqttConfig.setProperty("websocket_port", "disabled");
		mqttConfig.setProperty("telemetry_enabled", "false");
		// Without persistence, Moquette keeps sessions and subscriptions in memory only.
		mqttConfig.setProperty("persistence_enabled", "false");
		mqtt = new Server();
		mqtt.startServer(new MemoryConfig(mqttConfig));
	}

	@AfterAll
	static void stopReceivers() {
		http.stop(0);
		qpid.shutdown();
		// The broker is shut down before the name server it is registered with.
		broker.shutdown();
		namesrv.shutdown();
		mqtt.stopServer();
	}

	@BeforeEach
	void messageSpecs() {
		// Clears requests left from an earlier test, so each receivedAt poll sees only this test's
		// deliveries.
		received.clear();
		// Runs after clean.sql, so each test starts with device 11 of spec 100 and four message
		// specs; only spec 2 ('raw') has 1 in its third column.
		jdbcTemplate.update("insert into cb_terminal values ('11', 100)");
		jdbcTemplate.update("insert into cb_terminal_message_spec values (1, 100, null, 'uploadInfo'), "
				+ "(2, 100, 1, 'raw'), (3, 100, null, 'uploadAlarm'), (4, 100, null, 'uploadFault')");
	}

	@Test
	void getAPISubscribersOfTheDeviceAndItsProduct() {
		// Four rows: device 11 for uploadInfo, product 100 for uploadAlarm, product 100 'custom'
		// whose api_id list contains uploadFault, and device 12 for uploadInfo.
		jdbcTemplate.update("insert into cb_api_subscriber (target_value, api_name, api_id) values "
				+ "('11', 'uploadInfo', null), ('100', 'uploadAlarm', null), ('100', 'custom', 'x,uploadFault'), "
				+ "('12', 'uploadInfo', null)");
		// Only the row for device 11 matches; the uploadInfo row for device 12 belongs to another
		// device.
		assertEquals(List.of("11"), targets("uploadInfo"));
		// No row is named uploadFault, so the match comes from the comma-separated api_id
		// "x,uploadFault".
		assertEquals(List.of("custom"), terminalSubscribePushService.getAPISubscribers("11", "100", "uploadFault")
				.stream().map(APISubscriber::getApiName).collect(Collectors.toList()));
		// online-offline returns every row for device 11 and product 100 whatever its api name,
		// device row first.
		assertEquals(List.of("11", "100", "100"), targets("online-offline"));

		// An empty device id, a null product, a non-numeric product "1a" and an empty api name
		// must each be rejected.
		assertThrows(BaseException.class, () -> terminalSubscribePushService.getAPISubscribers("", "100", "uploadInfo"));
		assertThrows(BaseException.class, () -> terminalSubscribePushService.getAPISubscribers("11", null, "uploadInfo"));
		assertThrows(BaseException.class, () -> terminalSubscribePushService.getAPISubscribers("11", "1a", "uploadInfo"));
		assertThrows(BaseException.class, () -> terminalSubscribePushService.getAPISubscribers("11", "100", ""));
	}

	private List<String> targets(String apiName) {
		return terminalSubscribePushService.getAPISubscribers("11", "100", apiName).stream()
				.map(APISubscriber::getTargetValue).collect(Collectors.toList());
	}

	private void subscribeHttp(String target, String apiName, String dataType, String path) {
		subscribeDeviceDataService.addSubscribe(dto(target, "HTTP", apiName, dataType, "subscribeUrl",
				"http://127.0.0.1:" + http.getAddress().getPort() + path, "headers", Map.of("token", "t1")));
	}

	/**
	 * poll does not wait, so this relies on handleMessage having finished the HTTP call before it
	 * returns; if nothing arrived, request is null and the test fails.
	 */
	private JSONObject receivedAt(String path) {
		String[] request = received.poll();
		assertEquals(path, request[0]);
		assertEquals("t1", request[1]);
		return JSON.parseObject(request[2]);
	}

	@Test
	void handleMessageRoutesEachKindToItsDataTypeOverHttp() {
		// Two uploadInfo subscriptions on product 100 that differ only in data type: "1" for raw
		// messages and "2" for data points.
		subscribeHttp("100", "uploadInfo", "1", "/raw");
		subscribeHttp("100", "uploadInfo", "2", "/point");
		subscribeHttp("11", "uploadAlarm", "4", "/alarm");
		subscribeHttp("11", "uploadDevice", "1", "/device");

		// Each handleMessage below is followed by exactly one receivedAt, and then assertNull, so
		// every message must reach exactly one of the four paths.
		terminalSubscribePushService.handleMessage(RAW);
		assertEquals(21, receivedAt("/raw").getJSONObject("data").getIntValue("t"));
		terminalSubscribePushService.handleMessage(
				"{\"dataPointId\":\"dp1\",\"eventSpecId\":\"1\",\"resourceSpecId\":\"100\",\"resourceId\":\"11\",\"data\":22}");
		assertEquals(22, receivedAt("/point").getIntValue("data"));
		// eventSpecId 3 is uploadAlarm, which reaches the device-level subscription with data type
		// "4".
		terminalSubscribePushService.handleMessage(
				"{\"warnId\":\"w1\",\"eventSpecId\":\"3\",\"resourceSpecId\":\"100\",\"resourceId\":\"11\",\"data\":\"hot\"}");
		assertEquals("w1", receivedAt("/alarm").getString("warnId"));
		// A non-numeric eventSpecId, used as the api name uploadDevice, also routes without any
		// row in the spec table.
		terminalSubscribePushService.handleMessage(
				"{\"eventSpecId\":\"uploadDevice\",\"resourceSpecId\":\"100\",\"resourceId\":\"11\",\"name\":\"d11\"}");
		assertEquals("d11", receivedAt("/device").getString("name"));
		assertNull(received.poll());

		// eventSpecId 4 (uploadFault) with no data is expected to throw, while the unknown
		// eventSpecId 9 below must pass silently with nothing delivered.
		assertThrows(BaseException.class, () -> terminalSubscribePushService.handleMessage(
				"{\"eventSpecId\":\"4\",\"resourceSpecId\":\"100\",\"resourceId\":\"11\"}"));
		terminalSubscribePushService.handleMessage("{\"eventSpecId\":\"9\",\"resourceSpecId\":\"100\",\"resourceId\":\"11\"}");
		assertNull(received.poll());
	}

	@Test
	void pushOverKafka() {
		subscribeDeviceDataService.addSubscribe(dto("100", "KAFKA", "uploadInfo", "1", "kafkaServers",
				kafka.getBrokersAsString(), "kafkaTopic", "pushTopic"));
		terminalSubscribePushService.handleMessage(RAW);
		// KafkaTestUtils.consumerProps sets auto.offset.reset to earliest, so this consumer, made
		// after the push, still reads the record already sent.
		try (Consumer<String, String> consumer = new KafkaConsumer<>(KafkaTestUtils.consumerProps("test", "false", kafka),
				new StringDeserializer(), new StringDeserializer())) {
			kafka.consumeFromAnEmbeddedTopic(consumer, "pushTopic");
			// getSingleRecord waits for records and fails unless exactly one arrived.
			assertEquals(21, JSON.parseObject(KafkaTestUtils.getSingleRecord(consumer, "pushTopic").value())
					.getJSONObject("data").getIntValue("t"));
		}
	}

	@Test
	void pushOverRabbitMq() throws Exception {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setPort(amqpPort);
		factory.setVirtualHost("default");
		try (com.rabbitmq.client.Connection connection = factory.newConnection();
				Channel channel = connection.createChannel()) {
			// The queue is declared and bound before the push because amq.direct drops messages
			// whose routing key has no bound queue.
			channel.queueDeclare("pushQueue", false, false, false, null);
			channel.queueBind("pushQueue", "amq.direct", "rk");
			subscribeDeviceDataService.addSubscribe(dto("100", "RABBITMQ", "uploadInfo", "1", "host", "127.0.0.1",
					"port", amqpPort, "user", "guest", "password", "guest", "virtualHost", "default", "exchangeName",
					"amq.direct", "routingKey", "rk"));
			terminalSubscribePushService.handleMessage(RAW);
			// basicGet with auto-ack returns null when the queue is empty, so the message must be
			// stored by the time handleMessage returns.
			String body = new String(channel.basicGet("pushQueue", true).getBody(), StandardCharsets.UTF_8);
			assertEquals(21, JSON.parseObject(body).getJSONObject("data").getIntValue("t"));
		}
	}

	@Test
	void pushOverRocketMq() throws Exception {
		subscribeDeviceDataService.addSubscribe(dto("100", "ROCKETMQ", "uploadInfo", "1", "nameServerAddress",
				nameServer, "groupName", "pushGroup", "topic", "pushTopic", "tag", "tagA"));
		terminalSubscribePushService.handleMessage(RAW);
		DefaultMQPullConsumer consumer = new DefaultMQPullConsumer("testGroup");
		consumer.setNamesrvAddr(nameServer);
		consumer.start();
		try {
			List<String> bodies = new ArrayList<>();
			// Up to 50 rounds of 100 ms (about 5 s), pulling from offset 0 with tag tagA and at
			// most 32 messages per queue, until something is found.
			for (int i = 0; i < 50 && bodies.isEmpty(); i++) {
				for (MessageQueue queue : consumer.fetchSubscribeMessageQueues("pushTopic")) {
					var result = consumer.pull(queue, "tagA", 0, 32);
					if (result.getPullStatus() == PullStatus.FOUND) {
						result.getMsgFoundList().forEach(m -> bodies.add(new String(m.getBody(), StandardCharsets.UTF_8)));
					}
				}
				Thread.sleep(100);
			}
			// If no round found a message, get(0) throws and the test fails.
			assertEquals(21, JSON.parseObject(bodies.get(0)).getJSONObject("data").getIntValue("t"));
		} finally {
			consumer.shutdown();
		}
	}

	@Test
	void pushOverMqttReachesTheSubscriberConnectedUnderItsClientId() throws Exception {
		subscribeDeviceDataService.addSubscribe(dto("100", "MQTT", "uploadInfo", "1", "clientId", "c1", "userName",
				"u1", "password", "p1", "topic", "devices/100"));
		BlockingQueue<String> messages = new LinkedBlockingQueue<>();
		// The test client connects under the same client id c1 and credentials as the
		// subscription, and subscribes at QoS 1 to its topic.
		try (MqttClient subscriber = new MqttClient("tcp://127.0.0.1:" + mqttPort, "c1", null)) {
			MqttConnectOptions options = new MqttConnectOptions();
			options.setUserName("u1");
			options.setPassword("p1".toCharArray());
			subscriber.connect(options);
			subscriber.subscribe("devices/100", 1, (topic, message) -> messages.add(new String(message.getPayload(),
					StandardCharsets.UTF_8)));
			terminalSubscribePushService.handleMessage(RAW);
			assertEquals(21, JSON.parseObject(messages.poll(10, TimeUnit.SECONDS)).getJSONObject("data").getIntValue("t"));
			// After the push, the client that already holds id c1 must still be connected.
			assertTrue(subscriber.isConnected());

			// A second uploadInfo subscription as c2 on the wildcard topic devices/+, with no
			// credentials.
			subscribeDeviceDataService.addSubscribe(dto("100", "MQTT", "uploadInfo", "1", "clientId", "c2", "topic",
					"devices/+"));
			terminalSubscribePushService.handleMessage(RAW);
			// Waits up to about 5 s for any extra connection, such as one opened for c2, to close.
			for (int i = 0; i < 50 && mqtt.listConnectedClients().size() > 1; i++) {
				Thread.sleep(100);
			}
			// Only the test's own c1 connection may remain on the broker.
			assertEquals(List.of("c1"), mqtt.listConnectedClients().stream().map(ClientDescriptor::getClientID)
					.collect(Collectors.toList()));
			subscriber.disconnect();
		}
	}

	@Test
	void findEventspecIdByDeviceIdAndTopic() {
		// uploadAlarm is spec row 3 for spec 100, which device 11 belongs to.
		assertEquals(3L, terminalSubscribePushService.findEventspecIdByDeviceIdAndTopic("11", "uploadAlarm"));
		// A null device id or a blank topic gives 10013, an unknown device 12 gives 21101, and a
		// topic with no spec row gives 20204.
		assertCode("10013", () -> terminalSubscribePushService.findEventspecIdByDeviceIdAndTopic(null, "uploadAlarm"));
		assertCode("10013", () -> terminalSubscribePushService.findEventspecIdByDeviceIdAndTopic("11", " "));
		assertCode("21101", () -> terminalSubscribePushService.findEventspecIdByDeviceIdAndTopic("12", "uploadAlarm"));
		assertCode("20204", () -> terminalSubscribePushService.findEventspecIdByDeviceIdAndTopic("11", "nothing"));
	}
}
