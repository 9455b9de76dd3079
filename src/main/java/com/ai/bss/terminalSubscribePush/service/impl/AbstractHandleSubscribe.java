/*
 * Builds and saves one subscription row. Subclasses change only how the parameters map is stored,
 * by overriding fillParameters. That hook runs before save, so the row is inserted with its
 * parameters in one step.
 */
package com.ai.bss.terminalSubscribePush.service.impl;

import com.ai.bss.terminal.event.model.APISubscriber;
import com.ai.bss.terminal.event.repository.APISubscriberRepository;
import com.ai.bss.terminalSubscribePush.dto.APISubscribDto;
import com.ai.bss.terminalSubscribePush.service.HandleSubscribe;
import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 保存订阅：各推送方式共有的字段在此填写，推送参数默认以 JSON 存入 params
 */
public abstract class AbstractHandleSubscribe implements HandleSubscribe {

	@Autowired
	APISubscriberRepository apiSubscriberRepository;

	@Override
	public APISubscriber handleSubscribe(APISubscribDto apiSubscribDto, String apiName) {
		APISubscriber apiSubscriber = new APISubscriber();
		apiSubscriber.setTargetValue(apiSubscribDto.getTargetValue());
		apiSubscriber.setSubscribeTarget(apiSubscribDto.getSubscribeTarget());
		// Normalised so that " kafka " becomes KAFKA; the send-side lookups compare type against
		// the literals HTTP and KAFKA.
		apiSubscriber.setType(apiSubscribDto.getSubscribeType().trim().toUpperCase());
		apiSubscriber.setApiName(apiName);
		apiSubscriber.setSubscriberDataType(apiSubscribDto.getSubscriberDataType());
		// New rows start active, since 0 means normal.
		apiSubscriber.setStatus("0");
		apiSubscriber.setCreateDate(new Date());
		// parameters must be a Map, or this cast throws ClassCastException.
		fillParameters(apiSubscriber, (Map<String, Object>) apiSubscribDto.getParameters());
		// save returns the row with its identity-generated subscriberId filled in.
		return apiSubscriberRepository.save(apiSubscriber);
	}

	protected void fillParameters(APISubscriber apiSubscriber, Map<String, Object> parameters) {
		apiSubscriber.setParams(JSON.toJSONString(parameters));
	}
}
