/*
 * One implementation exists per push type, and each builds and saves a single subscription row for
 * one API name.
 */
package com.ai.bss.terminalSubscribePush.service;

import com.ai.bss.terminal.event.model.APISubscriber;
import com.ai.bss.terminalSubscribePush.dto.APISubscribDto;

public interface HandleSubscribe {

	/**
	 * 保存一种推送方式的订阅
	 */
	APISubscriber handleSubscribe(APISubscribDto apiSubscribDto, String apiName);
}
