/*
 * Integration tests that run SubscribeDeviceDataService inside the full application context
 * against the configured database. @Sql runs clean.sql before every test method, so each test
 * counts rows from a known start. Two helpers build request DTOs and check BaseException codes,
 * where 10013 marks a missing value and 10012 an illegal one. The tests cover multi-API
 * subscription, replacement of a duplicate HTTP url or Kafka destination, input validation,
 * deletion, filtered paging with display fields, refusal of SQL-like text, MQTT credential checks
 * and bulk device deletion.
 */
package com.ai.bss.terminalSubscribePush.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminal.event.model.APISubscriber;
import com.ai.bss.terminal.event.repository.APISubscriberRepository;
import com.ai.bss.terminalSubscribePush.dto.APISubscribDto;
import com.ai.bss.terminalSubscribePush.dto.MqttParametersDto;
import com.ai.bss.terminalSubscribePush.dto.QuerySubscribeDto;
import com.ai.bss.terminalSubscribePush.dto.QuerySubscribeRespDto;
import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.jdbc.Sql;

@SpringBootTest
@Sql("/clean.sql")
class SubscribeDeviceDataServiceTest {

	@Autowired
	SubscribeDeviceDataService subscribeDeviceDataService;

	@Autowired
	APISubscriberRepository apiSubscriberRepository;

	@Autowired
	JdbcTemplate jdbcTemplate;

	/**
	 * Trailing arguments are key-value pairs, e.g. "kafkaServers", "k:9092", "kafkaTopic", "t1"
	 * gives {kafkaServers=k:9092, kafkaTopic=t1}; an odd count throws
	 * ArrayIndexOutOfBoundsException. LinkedHashMap keeps that order in the stored JSON.
	 */
	static APISubscribDto dto(String targetValue, String type, String apiName, String dataType, Object... params) {
		APISubscribDto dto = new APISubscribDto();
		dto.setTargetValue(targetValue);
		// Every DTO targets product unless a test overrides it.
		dto.setSubscribeTarget("product");
		dto.setSubscribeType(type);
		dto.setApiName(apiName);
		dto.setSubscriberDataType(dataType);
		Map<String, Object> parameters = new LinkedHashMap<>();
		for (int i = 0; i < params.length; i += 2) {
			parameters.put((String) params[i], params[i + 1]);
		}
		dto.setParameters(parameters);
		return dto;
	}

	/**
	 * Fails unless a BaseException is thrown, then compares its code.
	 */
	static void assertCode(String code, Executable executable) {
		assertEquals(code, assertThrows(BaseException.class, executable).getCode());
	}

	@Test
	void subscribeStoresEveryApiOverEveryWay() {
		// Two API names in one request, with the type in lower case.
		APISubscribDto http = dto("100", "http", "uploadInfo,uploadAlarm", "1", "subscribeUrl", "http://localhost/a",
				"headers", Map.of("token", "t1"));
		subscribeDeviceDataService.addSubscribe(http);
		// addSubscribe writes the new IDs back as space-separated text with surrounding spaces, so
		// the text is trimmed before the split; two APIs yield two IDs in order, so ids[1] is
		// uploadAlarm's row.
		String[] ids = http.getSubscriberId().trim().split(" ");
		assertEquals(2, ids.length);
		APISubscriber stored = apiSubscriberRepository.findBySubscriberId(Long.parseLong(ids[1]));
		assertEquals("uploadAlarm", stored.getApiName());
		// The stored type is upper-cased from http.
		assertEquals("HTTP", stored.getType());
		assertEquals("http://localhost/a", stored.getUrl());
		// Headers are stored as JSON in authInfo.
		assertEquals("t1", JSON.parseObject(stored.getAuthInfo()).getString("token"));
		assertEquals("0", stored.getStatus());
		assertNotNull(stored.getCreateDate());

		// Mixed-case types all normalise to upper case, which the MQTT lookup below relies on.
		for (String type : new String[] { "Kafka", "rabbitmq", "ROCKETMQ", "mqtt" }) {
			APISubscribDto one = dto("100", type, "uploadAlarm", "4", "topic", "t-" + type);
			// A preset subscriberId does not prevent a new row, and four more rows are added.
			one.setSubscriberId("1");
			subscribeDeviceDataService.addSubscribe(one);
		}
		List<APISubscriber> all = apiSubscriberRepository.findByTargetValue("100");
		// Two HTTP rows plus one row for each of the four other types.
		assertEquals(6, all.size());
		APISubscriber mqtt = all.stream().filter(s -> "MQTT".equals(s.getType())).findFirst().get();
		assertEquals("uploadAlarm", mqtt.getApiName());
		// Non-HTTP parameters are kept as given in the params JSON.
		assertEquals("t-mqtt", JSON.parseObject(mqtt.getParams()).getString("topic"));
	}

	@Test
	void subscribingTheSameHttpUrlOrKafkaTopicAgainReplacesIt() {
		// Traced: this call adds row 1 and the identical next call replaces it; data type 2 adds
		// row 2; Kafka t1 adds row 3; lower-case kafka with the same servers and topic replaces
		// row 3; topic t2 adds row 4, for 4 in total.
		subscribeDeviceDataService.addSubscribe(dto("100", "HTTP", "uploadInfo", "1", "subscribeUrl", "http://h/a"));
		subscribeDeviceDataService.addSubscribe(dto("100", "HTTP", "uploadInfo", "1", "subscribeUrl", "http://h/a"));
		subscribeDeviceDataService.addSubscribe(dto("100", "HTTP", "uploadInfo", "2", "subscribeUrl", "http://h/a"));
		subscribeDeviceDataService.addSubscribe(dto("100", "KAFKA", "uploadInfo", "1", "kafkaServers", "k:9092",
				"kafkaTopic", "t1"));
		subscribeDeviceDataService.addSubscribe(dto("100", "kafka", "uploadInfo", "1", "kafkaServers", "k:9092",
				"kafkaTopic", "t1"));
		subscribeDeviceDataService.addSubscribe(dto("100", "KAFKA", "uploadInfo", "1", "kafkaServers", "k:9092",
				"kafkaTopic", "t2"));
		assertEquals(4, apiSubscriberRepository.count());
	}

	@Test
	void subscribeRefusesMissingOrUnknownParameters() {
		// A blank targetValue counts as missing, like a null type or an empty apiName.
		assertCode("10013", () -> subscribeDeviceDataService.addSubscribe(dto(" ", "HTTP", "uploadInfo", "1")));
		assertCode("10013", () -> subscribeDeviceDataService.addSubscribe(dto("100", null, "uploadInfo", "1")));
		assertCode("10013", () -> subscribeDeviceDataService.addSubscribe(dto("100", "HTTP", "", "1")));
		// The unknown API name uploadX is illegal rather than missing, with or without a
		// subscriberId.
		assertCode("10012", () -> subscribeDeviceDataService.addSubscribe(dto("100", "HTTP", "uploadX", "1")));
		APISubscribDto withId = dto("100", "HTTP", "uploadX", "1");
		withId.setSubscriberId("1");
		assertCode("10012", () -> subscribeDeviceDataService.addSubscribe(withId));
	}

	@Test
	void deleteSubscribe() {
		APISubscribDto dto = dto("100", "HTTP", "uploadInfo", "1", "subscribeUrl", "http://h/a");
		subscribeDeviceDataService.addSubscribe(dto);
		// Trimmed so that the single ID is plain digits; deletion also needs a customerId.
		dto.setSubscriberId(dto.getSubscriberId().trim());
		dto.setCustomerId("1");
		subscribeDeviceDataService.deleteSubscribe(dto);
		assertEquals(0, apiSubscriberRepository.count());

		dto.setCustomerId(null);
		// Without a customerId, deletion is refused as missing even though the ID is valid.
		assertCode("10013", () -> subscribeDeviceDataService.deleteSubscribe(dto));
		dto.setCustomerId("1");
		// A non-numeric ID is illegal.
		dto.setSubscriberId("abc");
		assertCode("10012", () -> subscribeDeviceDataService.deleteSubscribe(dto));
	}

	@Test
	void findSubscribeForPageFiltersAndPages() {
		// cb_spec rows supply the spec names, 温度计 for 100 and 电表 for 200, while target 999 has
		// none.
		jdbcTemplate.update("insert into cb_spec values (100, '温度计'), (200, '电表')");
		subscribeDeviceDataService.addSubscribe(dto("100", "HTTP", "uploadInfo", "1", "subscribeUrl", "http://h/a"));
		subscribeDeviceDataService.addSubscribe(dto("100", "KAFKA", "uploadAlarm", "4", "kafkaServers", "k:9092",
				"kafkaTopic", "alarms"));
		APISubscribDto mqtt = dto("200", "MQTT", "online-offline", "1", "topic", "state");
		mqtt.setSubscribeTarget("device-group");
		subscribeDeviceDataService.addSubscribe(mqtt);
		subscribeDeviceDataService.addSubscribe(dto("999", "HTTP", "uploadInfo", "1", "subscribeUrl", "http://h/b"));
		// Suspends product 200's row directly in the table, since status 1 means suspended.
		jdbcTemplate.update("update cb_api_subscriber set server_status = '1' where target_value = '200'");

		PageInfo page = new PageInfo();
		page.setPageSize(2);
		// Page numbers start at 0; four rows are subscribed but three are listed, so a page size
		// of 2 gives pages of 2 and 1.
		page.setPageNumber(0);
		List<QuerySubscribeRespDto> first = subscribeDeviceDataService.findSubscribeForPage(new QuerySubscribeDto(),
				page);
		// The total is written back into the PageInfo. The target-999 row is never listed: the
		// uploadInfo filter below returns one row although two were subscribed with that name.
		assertEquals(3L, page.getTotalNumber());
		assertEquals(2, first.size());
		// Results come newest first by creation date.
		assertFalse(first.get(0).getCreateDate().before(first.get(1).getCreateDate()));
		page.setPageNumber(1);
		List<QuerySubscribeRespDto> second = subscribeDeviceDataService.findSubscribeForPage(new QuerySubscribeDto(),
				page);
		assertEquals(1, second.size());

		QuerySubscribeRespDto kafka = one(q -> q.setSubscribeType("KAFKA"));
		assertEquals("温度计", kafka.getSpecName());
		// For a non-HTTP row the url field carries the params JSON.
		assertEquals(kafka.getParams(), kafka.getUrl());
		assertEquals("正常", kafka.getStatusStr());
		assertEquals("上行告警", kafka.getApiNameStr());
		// Status 1 is displayed as 挂起.
		assertEquals("挂起", one(q -> q.setStatus("1")).getStatusStr());
		assertEquals("电表", one(q -> q.setTargetValue("200")).getSpecName());
		assertEquals("MQTT", one(q -> q.setSubscribeTarget("device-group")).getSubscribeType());
		assertEquals("4", one(q -> q.setSubscriberDataType("4")).getSubscribeDataType());
		assertEquals("uploadInfo", one(q -> q.setApiName("uploadInfo")).getApiName());
		assertEquals("MQTT", one(q -> q.setTopic("state")).getSubscribeType());
		assertEquals("http://h/a", one(q -> q.setUrl("h/a")).getUrl());
		QuerySubscribeDto product = new QuerySubscribeDto();
		product.setTargetValue("200");
		// Reset from page 1, which would now be past the single match.
		page.setPageNumber(0);
		assertEquals(1, subscribeDeviceDataService.findSubscribeForPage(product, page).size());
		// totalNumber now reflects the filtered count.
		assertEquals(1L, page.getTotalNumber());

		QuerySubscribeDto httpTopic = new QuerySubscribeDto();
		httpTopic.setSubscribeType("HTTP");
		httpTopic.setTopic("t");
		// A topic filter combined with type HTTP is illegal; a null page is accepted here and in
		// one().
		assertCode("10012", () -> subscribeDeviceDataService.findSubscribeForPage(httpTopic, null));
		QuerySubscribeDto quote = new QuerySubscribeDto();
		quote.setApiName("x' or '1'='1");
		// Text containing a quote is refused.
		assertCode("10012", () -> subscribeDeviceDataService.findSubscribeForPage(quote, null));
		QuerySubscribeDto unquoted = new QuerySubscribeDto();
		unquoted.setTargetValue("1 or 1=1");
		// Text without quotes is refused too, since CheckSqlInjection's pattern flags the whole
		// word or in "1 or 1=1".
		assertCode("10012", () -> subscribeDeviceDataService.findSubscribeForPage(unquoted, null));
	}

	/**
	 * Queries without paging and requires exactly one result.
	 */
	private QuerySubscribeRespDto one(Consumer<QuerySubscribeDto> filter) {
		QuerySubscribeDto query = new QuerySubscribeDto();
		filter.accept(query);
		List<QuerySubscribeRespDto> found = subscribeDeviceDataService.findSubscribeForPage(query, null);
		assertEquals(1, found.size());
		return found.get(0);
	}

	@Test
	void checkMqttNeedsClientUserAndPasswordOfOneSubscription() {
		subscribeDeviceDataService.addSubscribe(dto("100", "MQTT", "uploadInfo", "1", "clientId", "c1", "userName",
				"u1", "password", "p1", "topic", "t"));
		MqttParametersDto mqtt = new MqttParametersDto();
		mqtt.setClientId("c1");
		mqtt.setUserName("u1");
		mqtt.setPassword("p1");
		// Client ID, user name and password must all match the stored MQTT subscription; changing
		// either of the last two gives false.
		assertTrue(subscribeDeviceDataService.checkMqtt(mqtt));
		mqtt.setUserName("u2");
		assertFalse(subscribeDeviceDataService.checkMqtt(mqtt));
		mqtt.setUserName("u1");
		mqtt.setPassword("p2");
		assertFalse(subscribeDeviceDataService.checkMqtt(mqtt));
	}

	@Test
	void deleteBatchDevicesRemovesTerminalsAndTheirRelations() {
		// Three devices, linked by relations (1,3), (3,4) and (5,2).
		jdbcTemplate.update("insert into cb_terminal values ('1', 100), ('2', 100), ('3', 100)");
		jdbcTemplate.update("insert into cb_terminal_relation (resource_id, rel_resource_id) values "
				+ "('1', '3'), ('3', '4'), ('5', '2')");
		// Deleting 1 and 2 leaves device 3 and only relation (3,4), since the other relations
		// touch 1 or 2.
		subscribeDeviceDataService.deleteBatchDevices("1,2");
		assertEquals(List.of("3"), jdbcTemplate.queryForList("select resource_id from cb_terminal", String.class));
		assertEquals(List.of("4"),
				jdbcTemplate.queryForList("select rel_resource_id from cb_terminal_relation", String.class));
		// An empty ID list is refused as missing.
		assertCode("10013", () -> subscribeDeviceDataService.deleteBatchDevices(""));
	}
}
