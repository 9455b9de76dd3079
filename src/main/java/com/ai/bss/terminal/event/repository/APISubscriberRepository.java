/*
 * Spring Data repository for subscriptions, with every finder derived from its method name; the
 * single-result finder returns null when no row matches. The send service narrows by the
 * four-field finder, then matches the url or Kafka params in memory.
 */
package com.ai.bss.terminal.event.repository;

import com.ai.bss.terminal.event.model.APISubscriber;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface APISubscriberRepository extends JpaRepository<APISubscriber, Long> {

	APISubscriber findBySubscriberId(Long subscriberId);

	ArrayList<APISubscriber> findByTargetValue(String targetValue);

	/**
	 * Containing becomes a LIKE '%value%' test on the params JSON text.
	 */
	List<APISubscriber> findAPISubscribersByParamsContains(String params);

	List<APISubscriber> findByTargetValueAndApiNameAndTypeAndSubscriberDataType(String targetValue, String apiName,
			String type, String subscriberDataType);
}
