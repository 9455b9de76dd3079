/*
 * Producer group, name server, topic and tag passed to sendForRocketMq.
 */
package com.ai.bss.terminalSubscribePush.dto;

import lombok.Data;

/**
 * RocketMQ 推送参数
 */
@Data
public class RocketParametersDto {

	private String nameServerAddress;

	private String groupName;

	private String topic;

	private String tag;
}
