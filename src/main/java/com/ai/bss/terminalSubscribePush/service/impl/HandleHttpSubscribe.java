/*
 * HTTP subscriptions store the target url and any headers in their own columns instead of params,
 * which stays null because super is not called.
 */
package com.ai.bss.terminalSubscribePush.service.impl;

import com.ai.bss.terminal.event.model.APISubscriber;
import com.alibaba.fastjson.JSON;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * HTTP 订阅：推送地址存入 url，请求头存入 authInfo
 */
@Service
public class HandleHttpSubscribe extends AbstractHandleSubscribe {

	@Override
	protected void fillParameters(APISubscriber apiSubscriber, Map<String, Object> parameters) {
		// A missing subscribeUrl is stored as the text "null", because String.valueOf on a null
		// Object returns "null".
		apiSubscriber.setUrl(String.valueOf(parameters.get("subscribeUrl")));
		// authInfo is set only when headers are given, e.g. {token: t1} is stored as JSON that the
		// test reads back.
		if (parameters.get("headers") != null) {
			apiSubscriber.setAuthInfo(JSON.toJSONString(parameters.get("headers")));
		}
	}
}
