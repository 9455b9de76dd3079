/*
 * Routes incoming terminal messages to external subscribers over the transport each subscriber has
 * configured. handleMessage parses a JSON message and decides whether it is a business alarm, a
 * parsed data point, raw event data or a device-sync record. It then derives the message topic and
 * the device and product ids. getAPISubscribers gathers the subscribers stored against the device
 * id and against the product id, and keeps those whose API names match the topic. Each match goes
 * to handleMessageForEverySub, which reads the subscriber's push type and JSON settings and calls
 * SubscribeSendService for HTTP, Kafka, RabbitMQ, RocketMQ or MQTT, while
 * findEventspecIdByDeviceIdAndTopic separately maps a device and topic to a message spec id.
 */
package com.ai.bss.terminalSubscribePush.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.constant.ExceptionMsgConsts;
import com.ai.bss.infrastructure.util.CommonUtils;
import com.ai.bss.resource.spec.service.MessageParsingService;
import com.ai.bss.terminal.event.model.APISubscriber;
import com.ai.bss.terminal.event.model.TerminalBssAlarm;
import com.ai.bss.terminal.event.model.TerminalDataPoint;
import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.event.repository.APISubscriberRepository;
import com.ai.bss.terminal.event.service.TerminalEventParseESService;
import com.ai.bss.terminal.event.service.TerminalEventService;
import com.ai.bss.terminal.message.spec.model.TerminalMessageSpec;
import com.ai.bss.terminal.message.spec.service.TerminalMessageSpecService;
import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.service.TerminalService;
import com.ai.bss.terminalSubscribePush.dto.KafkaParametersDto;
import com.ai.bss.terminalSubscribePush.dto.MqttParametersDto;
import com.ai.bss.terminalSubscribePush.dto.RabbitParametersDto;
import com.ai.bss.terminalSubscribePush.dto.RocketParametersDto;
import com.ai.bss.terminalSubscribePush.service.SubscribeSendService;
import com.ai.bss.terminalSubscribePush.service.TerminalSubscribePushService;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
@Configuration
public class TerminalSubscribePushServiceImpl implements TerminalSubscribePushService {
    private static final Logger log = LoggerFactory.getLogger(TerminalSubscribePushServiceImpl.class);

    /**
     * Performs the actual transport for every push type; the methods here only unpack subscriber
     * settings into its parameters.
     */
    @Autowired
    SubscribeSendService subscribeSendService;

    @Autowired
    TerminalEventService terminalEventService;

    @Autowired
    TerminalService terminalService;

    @Autowired
    TerminalMessageSpecService terminalMessageSpecService;

    @Autowired
    MessageParsingService messageParsingService;

    @Autowired
    TerminalEventParseESService terminalEventParseESService;

    /**
     * Queried by target value, which holds either a device id or a product id.
     */
    @Autowired
    APISubscriberRepository apiSubscriberRepository;

    /**
     * All three inputs are required, and the product id must also pass CommonUtils.isInteger; each
     * failure throws BaseException before any lookup. The result is a new list that may be empty.
     */
    @Override
    public ArrayList<APISubscriber> getAPISubscribers(String deviceId, String resourceSpecId, String apiName) {
        if (deviceId == null || StringUtils.isEmpty(deviceId)) {
            throw new BaseException(ExceptionMsgConsts.paramNotNull("设备ID"));
        }
        if (resourceSpecId == null || StringUtils.isEmpty(resourceSpecId)) {
            throw new BaseException(ExceptionMsgConsts.paramNotNull("产品ID"));
        } else {
            if (!CommonUtils.isInteger(resourceSpecId)) {
                throw new BaseException(ExceptionMsgConsts.illegalParam("产品ID"));
            }
        }
        if (apiName == null || StringUtils.isEmpty(apiName)) {
            throw new BaseException(ExceptionMsgConsts.paramNotNull("事件类型"));
        }
        // Subscribers can be registered against a device id or a product id, so both lookups are
        // merged into one candidate list before filtering.
        ArrayList<APISubscriber> apiSubscriberList = this.findByParams(deviceId);
        apiSubscriberList.addAll(this.findByParams(resourceSpecId));

        ArrayList<APISubscriber> targetSubscribers = new ArrayList<>();
        String apiIds = "";
        boolean match = false;
        for (APISubscriber apiSubscriber : apiSubscriberList) {
            // Reset for each subscriber so that a hit on an earlier subscriber does not carry
            // over.
            match = false;
            apiIds = apiSubscriber.getApiId();
            if (!StringUtils.isEmpty(apiIds) ) {
                // apiId holds a comma-separated list compared entry by entry with exact,
                // case-sensitive equality; for "temp,humidity" the name "humidity" matches, but
                // "Humidity" or "hum" does not.
                String[] apiId = apiIds.split(",");
                for (String s : apiId) {
                    if (s.equals(apiName)) {
                        match = true;
                        break;
                    }
                }
            }
            // A subscriber is kept if its apiName equals the topic, if its apiId list contains it,
            // or if the topic is, ignoring case, any substring of "ONLINE-OFFLINE"; for "online"
            // or "offline" that last test is true, so every candidate is kept.
            if (apiName.equals(apiSubscriber.getApiName()) || match
                    || "online-offline".toUpperCase().contains(apiName.toUpperCase())) {
                targetSubscribers.add(apiSubscriber);
            }
        }
        return targetSubscribers;
    }

    /**
     * Expects content to be a JSON object with an eventSpecId; "uploadDevice" marks a device-sync
     * record, and any other value is treated as a terminal message whose ids come from the mapped
     * model object.
     */
    @Override
    public void handleMessage(String content) {
        JSONObject jsonObject = JSONObject.parseObject(content);
        TerminalEvent terminalEvent = null;
        TerminalDataPoint terminalDataPoint = null;
        TerminalBssAlarm terminalBssAlarm = null;
        String eventSpecId = null;
        String resourceSpecId = null;
        String resourceId = "";
        String messageTopic = "";
        if (jsonObject.get("eventSpecId") != null) {
            eventSpecId = jsonObject.getString("eventSpecId");
        }
        if (!eventSpecId.equals("uploadDevice")) {// 接收原始数据，解析数据，业务告警
            // The payload kind is chosen by which key is present, in this order: warnId, then
            // dataPointId, otherwise raw event. Only that one object is filled in and the others
            // stay null, which is how the per-subscriber checks below tell which kind arrived.
            if (jsonObject.get("warnId") != null) {
                terminalBssAlarm = jsonObject.toJavaObject(TerminalBssAlarm.class);
                eventSpecId = terminalBssAlarm.getEventSpecId();
                resourceSpecId = terminalBssAlarm.getResourceSpecId();
                resourceId = terminalBssAlarm.getResourceId();
            } else if (jsonObject.get("dataPointId") != null) {
                terminalDataPoint = jsonObject.toJavaObject(TerminalDataPoint.class);
                eventSpecId = terminalDataPoint.getEventSpecId();
                resourceSpecId = terminalDataPoint.getResourceSpecId();
                resourceId = terminalDataPoint.getResourceId();
            } else { // 原始数据
                terminalEvent = jsonObject.toJavaObject(TerminalEvent.class);
                eventSpecId = terminalEvent.getEventSpecId();
                resourceSpecId = terminalEvent.getResourceSpecId();
                resourceId = terminalEvent.getResourceId();
            }
            // Both ids go through Long.parseLong, so non-numeric values throw
            // NumberFormatException here; a missing spec is only logged, and the message is
            // dropped without an exception.
            TerminalMessageSpec terminalMessageSpec = terminalMessageSpecService
                    .findBySpecIdAndResourceSpecId(Long.parseLong(eventSpecId), Long.parseLong(resourceSpecId));
            log.debug("terminalMessageSpec:{}", JSON.toJSONString(terminalMessageSpec));
			if(terminalMessageSpec==null) {
				log.error("消息内容错误，未找到 TerminalMessageSpec");
				return;
            }
            // When the spec points to an up spec that exists, that spec's topic is used instead,
            // so subscribers are matched against the upstream topic.
            TerminalMessageSpec terminalMessageSpecUp = terminalMessageSpecService.findBySpecId(terminalMessageSpec.getUpSpecId());
            log.debug("terminalMessageSpecUp:{}", JSON.toJSONString(terminalMessageSpecUp));
            if (terminalMessageSpecUp != null) {
                terminalMessageSpec = terminalMessageSpecUp;
            }
            messageTopic = terminalMessageSpec.getMessageTopic();
        } else { // 推送上行导入的设备信息、上下线状态
            // For device sync the ids come straight from the JSON, and the topic is the literal
            // "uploadDevice", which subscribers must carry as apiName or in apiId.
            resourceSpecId = jsonObject.getString("resourceSpecId");
            resourceId = jsonObject.getString("resourceId");
            messageTopic = eventSpecId;
        }


        // getAPISubscribers validates these values again, so a missing id or topic surfaces here
        // as BaseException.
        ArrayList<APISubscriber> apiSubscriberList =
                getAPISubscribers(resourceId + "", resourceSpecId + "", messageTopic);
        log.debug("apiSubscriberList:{}", JSON.toJSONString(apiSubscriberList));
        // Finding no subscriber is reported to the caller as an error rather than ignored.
        if (apiSubscriberList == null || apiSubscriberList.size() == 0) {
            throw new BaseException(ExceptionMsgConsts.paramNotExist("订阅服务"));
        } else {
            for (APISubscriber apiSubscriber : apiSubscriberList) {
                Boolean result = false;
                // Device-sync records go to every matched subscriber as the full incoming JSON,
                // whatever the subscriber's data type.
                if (eventSpecId.equals("uploadDevice")) {
                    result = handleMessageForEverySub(apiSubscriber, JSONObject.toJSONString(jsonObject));
                    log.debug("推送设备同步数据：" + jsonObject);
                    continue;
                }
                // Data types 1, 2 and 4 each accept only their own payload kind; when the kind
                // that arrived differs, or the type has another value, nothing is sent to that
                // subscriber. For example, an alarm message reaches only type 4 subscribers.
                if (apiSubscriber.getSubscriberDataType().equals("1")) { // 订阅原始数据
                    if (terminalEvent != null) {
                        result = handleMessageForEverySub(apiSubscriber, JSONObject.toJSONString(terminalEvent));
                        log.debug("推送原始数据：" + JSONObject.toJSONString(terminalEvent));
                    }
                } else if (apiSubscriber.getSubscriberDataType().equals("2")) {// 订阅解析后数据
                    if (terminalDataPoint != null) {
                        result = handleMessageForEverySub(apiSubscriber, JSONObject.toJSONString(terminalDataPoint));
                        log.debug("推送解析后数据：" + JSONObject.toJSONString(terminalDataPoint));
                    }
                } else if (apiSubscriber.getSubscriberDataType().equals("4")) { // 告警类型
                    if (terminalBssAlarm != null) {
                        result = handleMessageForEverySub(apiSubscriber, JSONObject.toJSONString(terminalBssAlarm));
                        log.debug("推送业务告警数据：" + JSONObject.toJSONString(terminalBssAlarm));
                    }
                }
            }
        }

    }

    /**
     * Returns the repository list directly; getAPISubscribers appends to the first result, so it
     * relies on that list accepting additions.
     */
    private ArrayList<APISubscriber> findByParams(String targetValue) {
        return apiSubscriberRepository.findByTargetValue(targetValue);
    }

    /**
     * The push type is matched case-insensitively, and an unrecognised type falls through the
     * switch and returns null rather than true or false. HTTP takes its headers from authInfo
     * parsed as JSON, while the queue types read their connection settings from the params JSON
     * into the matching DTO.
     */
    private Boolean handleMessageForEverySub(APISubscriber apiSubscriber, String msgJsonString) {
        String pushWay = apiSubscriber.getType();
        Boolean result = null;
        switch (pushWay.toUpperCase()) {
            case "HTTP":
                JSONObject headObject = JSONObject.parseObject(apiSubscriber.getAuthInfo());
                result = sendForHttp(apiSubscriber.getSubscriberId() + "", apiSubscriber.getUrl(), msgJsonString,
                        headObject);
                break;
            case "KAFKA":
                String params = apiSubscriber.getParams();
                JSONObject jsonObject = JSONObject.parseObject(params);
                KafkaParametersDto kafkaParametersDto = jsonObject.toJavaObject(KafkaParametersDto.class);
                result = sendForKafka(apiSubscriber.getSubscriberId() + "", kafkaParametersDto.getKafkaServers(),
                        kafkaParametersDto.getKafkaTopic(), msgJsonString);
                break;
            case "RABBITMQ":
                String rabbitParams = apiSubscriber.getParams();
                RabbitParametersDto rabbitParametersDto =
                        JSONObject.parseObject(rabbitParams, RabbitParametersDto.class);
                result = sendForRabbit(apiSubscriber, msgJsonString, rabbitParametersDto);
                break;
            case "ROCKETMQ":
                String rocketParams = apiSubscriber.getParams();
                RocketParametersDto rocketParametersDto =
                        JSONObject.parseObject(rocketParams, RocketParametersDto.class);
                result = subscribeSendService.sendForRocketMq(String.valueOf(apiSubscriber.getSubscriberId()),
                        rocketParametersDto.getNameServerAddress(), rocketParametersDto.getGroupName(),
                        rocketParametersDto.getTopic(), rocketParametersDto.getTag(),
                        msgJsonString);
                break;
            case "MQTT":
                String mqttParams = apiSubscriber.getParams();
                MqttParametersDto mqttParametersDto = JSONObject.parseObject(mqttParams, MqttParametersDto.class);
                result = subscribeSendService.sendForMqtt(String.valueOf(apiSubscriber.getSubscriberId()),
                        mqttParametersDto.getClientId(), mqttParametersDto.getUserName(),
                        mqttParametersDto.getPassword(), mqttParametersDto.getTopic(),
                        msgJsonString);
                break;
        }

        return result;
    }

    /**
     * Unpacks the RabbitMQ settings into the positional arguments that sendForRabbitMq expects, so
     * the argument order must match that method.
     */
    private Boolean sendForRabbit(APISubscriber apiSubscriber, String msgJsonString,
                                  RabbitParametersDto rabbitParametersDto) {
        return subscribeSendService.sendForRabbitMq(String.valueOf(apiSubscriber.getSubscriberId()),
                rabbitParametersDto.getHost(), rabbitParametersDto.getPort(),
                rabbitParametersDto.getUser(), rabbitParametersDto.getPassword(),
                rabbitParametersDto.getVirtualHost(), rabbitParametersDto.getExchangeName(),
                rabbitParametersDto.getRoutingKey(), msgJsonString);
    }

    /**
     * Passes the Kafka call through unchanged.
     */
    private Boolean sendForKafka(String subscriberId, String kafkaServers, String kafkaTopic, String content) {
        return subscribeSendService.sendForKafka(subscriberId, kafkaServers, kafkaTopic, content);
    }

    /**
     * Success means only the exact string "200" from sendMsgToUrlWithHead; null or any other text,
     * including other 2xx codes, yields false.
     */
    Boolean sendForHttp(String subscriberId, String url, String content, JSONObject head) {
        log.debug("订阅推送地址：" + url);
        String resultStr = subscribeSendService
                .sendMsgToUrlWithHead(subscriberId, url, content, head);
        if (resultStr != null && resultStr.equals("200")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resolves the device's product through TerminalService, then finds the message spec
     * registered for that product and topic, and returns its spec id. Unlike getAPISubscribers,
     * the device id is checked only for null, while the topic is rejected when blank after
     * trimming; each failure throws BaseException with its own code.
     */
    @Override
    public Long findEventspecIdByDeviceIdAndTopic(String deviceId, String messageTopic) {
        if (deviceId == null) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotNull("设备ID"));
        }
        if (messageTopic == null || messageTopic.trim().isEmpty()) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotNull("事件TOPIC"));
        }

        Terminal terminal = terminalService.findTerminalByResoureId(deviceId);
        if (terminal == null) {
            throw new BaseException("21101", ExceptionMsgConsts.paramNotExist("设备"));
        }
        TerminalMessageSpec terminalMessageSpec = terminalMessageSpecService
                .findByMessageTopicAndResoureSpecId(messageTopic, terminal.getSpecId());
        if (terminalMessageSpec == null) {
            throw new BaseException("20204", ExceptionMsgConsts.paramNotExist("事件"));
        }

        return terminalMessageSpec.getSpecId();
    }
}
