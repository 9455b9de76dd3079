/*
 * Push side: handleMessage takes one event as JSON text carrying eventSpecId, resourceSpecId,
 * resourceId and data, as PushExample sends it.
 */
package com.ai.bss.terminalSubscribePush.service;

import com.ai.bss.terminal.event.model.APISubscriber;

import java.util.ArrayList;

public interface TerminalSubscribePushService {

	ArrayList<APISubscriber> getAPISubscribers(String deviceId, String resourceSpecId, String apiName);

	void handleMessage(String content);

	Long findEventspecIdByDeviceIdAndTopic(String deviceId, String messageTopic);
}
