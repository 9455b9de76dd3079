/*
 * One listed subscription with display fields: the tests show statusStr as 正常 for status 0 and 挂起
 * for 1, apiNameStr 上行告警 for uploadAlarm, and specName taken from the product spec.
 */
package com.ai.bss.terminalSubscribePush.dto;

import java.util.Date;

import lombok.Data;

/**
 * 订阅查询结果
 */
@Data
public class QuerySubscribeRespDto {

	private Long subscribeId;

	private String targetValue;

	private String subscribeTarget;

	private String apiName;

	private String apiNameStr;

	private String apiId;

	private String subscribeType;

	private String subscribeDataType;

	private Date createDate;

	private String url;

	private String params;

	private String status;

	private String statusStr;

	private String authInfo;

	private String specName;
}
