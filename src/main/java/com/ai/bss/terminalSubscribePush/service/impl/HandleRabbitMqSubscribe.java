/*
 * RabbitMQ subscriptions keep the inherited handling, with the parameters map stored as params
 * JSON.
 */
package com.ai.bss.terminalSubscribePush.service.impl;

import org.springframework.stereotype.Service;

@Service
public class HandleRabbitMqSubscribe extends AbstractHandleSubscribe {
}
