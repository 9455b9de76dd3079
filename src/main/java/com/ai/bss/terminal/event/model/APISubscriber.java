/*
 * JPA entity for one subscription: one target, one API name, one push type and one data type.
 * AbstractHandleSubscribe fills it with an upper-cased type, status 0 and the creation time. HTTP
 * rows keep the url, with header JSON in authInfo, while other types keep their parameters as JSON
 * in params. Unannotated fields use default column names, e.g. targetValue maps to target_value in
 * the test SQL.
 */
package com.ai.bss.terminal.event.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 订阅：终端或产品（TARGET_VALUE）的某项消息（API_NAME）以某种方式推送
 */
@Data
@Entity
@Table(name = "cb_api_subscriber")
public class APISubscriber {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "API_SUBSCRIBER_ID")
	private Long subscriberId;

	private String targetValue;

	private String apiName;

	private String apiId;

	/** 推送方式：HTTP、KAFKA、RABBITMQ、ROCKETMQ、MQTT */
	@Column(name = "API_SUBSCRIBER_TYPE")
	private String type;

	@Column(name = "API_SUBSCRIBER_TARGET")
	private String subscribeTarget;

	private Date createDate;

	/**
	 * Set only for HTTP rows.
	 */
	private String url;

	private String params;

	/** 0：正常，其他：挂起 */
	@Column(name = "SERVER_STATUS")
	private String status;

	private String authInfo;

	/** 1：原始数据，2：解析后数据，4：告警 */
	private String subscriberDataType;
}
