/*
 * MQTT subscriptions keep the inherited handling, so client ID, credentials and topic go into
 * params JSON.
 */
package com.ai.bss.terminalSubscribePush.service.impl;

import org.springframework.stereotype.Service;

@Service
public class HandleMqttSubscribe extends AbstractHandleSubscribe {
}
