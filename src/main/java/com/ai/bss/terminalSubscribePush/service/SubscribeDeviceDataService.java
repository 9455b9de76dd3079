/*
 * Subscription management as the tests drive it: adding, deleting, listing with filters and
 * paging, checking MQTT credentials, and deleting devices in bulk. Failures surface as
 * BaseException, with 10013 for a missing value and 10012 for an illegal one.
 */
package com.ai.bss.terminalSubscribePush.service;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminalSubscribePush.dto.APISubscribDto;
import com.ai.bss.terminalSubscribePush.dto.MqttParametersDto;
import com.ai.bss.terminalSubscribePush.dto.QuerySubscribeDto;
import com.ai.bss.terminalSubscribePush.dto.QuerySubscribeRespDto;

import java.util.List;

public interface SubscribeDeviceDataService {

	Long subscribeRealTimeDeviceData(APISubscribDto subscriberDto);

	Long subscribeRealTimeDeviceState(APISubscribDto subscriberDto);

	Long subscribeRealTimeDeviceFault(APISubscribDto subscriberDto);

	Long subscribeRealTimeDeviceAlarm(APISubscribDto subscriberDto);

	void deleteSubscribe(APISubscribDto subscribDto);

	Boolean checkSubscribe(APISubscribDto apiSubscribDto, String messageTopic);

	List<QuerySubscribeRespDto> findSubscribeForPage(QuerySubscribeDto querySubscribeDto, PageInfo page);

	/**
	 * Creates one row per comma-separated API name and writes the new IDs back into the DTO's
	 * subscriberId, space-separated; a repeat HTTP url or Kafka servers-and-topic replaces the
	 * earlier row.
	 */
	void addSubscribe(APISubscribDto apiSubscribDto);

	/**
	 * True only when client ID, user name and password all match a stored MQTT subscription.
	 */
	Boolean checkMqtt(MqttParametersDto mqttParametersDto);

	/**
	 * Takes comma-separated device IDs and removes those devices and every relation that touches
	 * them; an empty string is refused with 10013.
	 */
	void deleteBatchDevices(String deviceIds);
}
