/*
 * Creates, replaces, queries and deletes push subscriptions that forward device data to a target
 * over HTTP, Kafka, RabbitMQ, RocketMQ or MQTT. Each subscribe method validates the request, calls
 * checkSubscribe to delete a matching HTTP or Kafka subscription, then hands the request to the
 * HandleSubscribe bean for the upper-cased type. It also passes a fixed topic string that doubles
 * as the stored API name. addSubscribe fans a comma-separated apiName out to those methods and
 * writes the new ids back into the DTO. findSubscribeForPage builds native SQL from a query DTO,
 * maps rows onto QuerySubscribeRespDto and fills display labels, while checkMqtt and
 * deleteBatchDevices are separate credential-matching and terminal-removal helpers.
 */
package com.ai.bss.terminalSubscribePush.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.bss.characteristic.spec.service.CharacteristicSpecService;
import com.ai.bss.characteristic.spec.service.CharacteristicSpecValueService;
import com.ai.bss.infrastructure.constant.ExceptionMsgConsts;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.util.CheckSqlInjection;
import com.ai.bss.infrastructure.util.CommonUtils;
import com.ai.bss.infrastructure.util.RedisCacheUtil;
import com.ai.bss.resource.spec.service.ResourceSpecService;
import com.ai.bss.terminal.constant.TerminalConsts;
import com.ai.bss.terminal.event.model.APISubscriber;
import com.ai.bss.terminal.event.repository.APISubscriberRepository;
import com.ai.bss.terminal.event.service.TerminalEventService;
import com.ai.bss.terminal.message.spec.service.TerminalMessageSpecService;
import com.ai.bss.terminal.service.TerminalPositionService;
import com.ai.bss.terminal.service.TerminalRelationService;
import com.ai.bss.terminal.service.TerminalService;
import com.ai.bss.terminalSubscribePush.dto.APISubscribDto;
import com.ai.bss.terminalSubscribePush.dto.MqttParametersDto;
import com.ai.bss.terminalSubscribePush.dto.QuerySubscribeDto;
import com.ai.bss.terminalSubscribePush.dto.QuerySubscribeRespDto;
import com.ai.bss.terminalSubscribePush.service.HandleSubscribe;
import com.ai.bss.terminalSubscribePush.service.SubscribeDeviceDataService;
import com.ai.bss.terminalSubscribePush.service.SubscribeSendService;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Resource;
import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class SubscribeDeviceDataServiceImpl implements SubscribeDeviceDataService {

	private static final Logger log = LoggerFactory.getLogger(SubscribeDeviceDataServiceImpl.class);

	@Autowired
	TerminalPositionService terminalPositionService;
	@Autowired
	TerminalService terminalService;
	@Autowired
	TerminalMessageSpecService terminalMessageSpecService;
	@Autowired
	TerminalEventService terminalEventService;
	@Autowired
	ResourceSpecService resourceSpecService;

	@Autowired
	APISubscriberRepository apiSubscriberRepository;

	@Autowired
	CharacteristicSpecValueService characteristicSpecValueService;

	@Autowired
	SubscribeSendService subscribeSendService;

	/**
	 * Five HandleSubscribe beans share one type, so Spring picks each by matching the field name
	 * to a bean name; renaming one of these fields changes which implementation is injected or
	 * makes injection ambiguous.
	 */
	@Autowired
	HandleSubscribe handleHttpSubscribe;

	@Autowired
	HandleSubscribe handleKafkaSubscribe;

	@Autowired
	HandleSubscribe handleRabbitMqSubscribe;

	@Autowired
	HandleSubscribe handleRocketMqSubscribe;

	@Autowired
	HandleSubscribe handleMqttSubscribe;

	@Autowired
	CharacteristicSpecService characteristicSpecService;

	@Autowired
	TerminalRelationService terminalRelationService;

	/**
	 * Runs the native SQL in findSubscribeForPage and the two count helpers, unwrapped to
	 * Hibernate SQLQuery so scalar types can be declared.
	 */
	@Autowired
	EntityManager entityManager;

	@Resource
	private RedisCacheUtil redisCacheUtil;

	/**
	 * 终端接入数据上行订阅接口
	 * 
	 * @param subscriberDto
	 */
	@Override
	public Long subscribeRealTimeDeviceData(APISubscribDto subscriberDto) {
		log.debug("subscribeRealTimeDeviceData start");
		APISubscriber apiSubscriber = new APISubscriber();
		// Validation throws before checkSubscribe runs, so a blank target or type never removes an
		// existing subscription.
		if (checkSubscribeParameters(subscriberDto)) {
			throw new BaseException("10013", "参数不得为空!");
		}

		// 检查是否已存在相同订阅，存在则删除
		checkSubscribe(subscriberDto, "uploadInfo");
		// The type is upper-cased without trimming, unlike in checkSubscribe, so 'kafka' selects
		// the Kafka handler but ' kafka' matches no case.
		String type = subscriberDto.getSubscribeType().toUpperCase();
		switch (type) {
		case "HTTP":
			// The topic string passed to the handler is the same API name that checkSubscribe
			// matches on and that addSubscribe and convertApiName recognise.
			apiSubscriber = handleHttpSubscribe.handleSubscribe(subscriberDto, "uploadInfo");
			break;
		case "KAFKA":
			apiSubscriber = handleKafkaSubscribe.handleSubscribe(subscriberDto, "uploadInfo");
			break;
		case "RABBITMQ":
			apiSubscriber = handleRabbitMqSubscribe.handleSubscribe(subscriberDto, "uploadInfo");
			break;
		case "ROCKETMQ":
			apiSubscriber = handleRocketMqSubscribe.handleSubscribe(subscriberDto, "uploadInfo");
			break;
		case "MQTT":
			apiSubscriber = handleMqttSubscribe.handleSubscribe(subscriberDto, "uploadInfo");
			break;
		// An unknown type still passes validation and the cleanup above, but no handler runs, so
		// the returned id comes from the empty APISubscriber created at the start.
		default:
			break;
		}
		return apiSubscriber.getSubscriberId();
	}

	/**
	 * 对输入的参数进行校验，不得为空
	 * 
	 * @param subscriberDto
	 * @return
	 */
	private boolean checkSubscribeParameters(APISubscribDto subscriberDto) {
		// True means the request is invalid: a null DTO, or a target value or subscribe type that
		// is null or blank after trimming; a targetValue of '  ' fails. Parameters and subscriber
		// data type are not checked here.
		return (subscriberDto == null) || (subscriberDto.getTargetValue() == null)
				|| (StringUtils.isEmpty(subscriberDto.getTargetValue().trim()))
				|| (subscriberDto.getSubscribeType() == null)
				|| (StringUtils.isEmpty(subscriberDto.getSubscribeType().trim()));
	}

	/**
	 * 终端接入状态上报
	 */
	@Override
	public Long subscribeRealTimeDeviceState(APISubscribDto subscriberDto) {

		// Same validate, de-duplicate and dispatch flow as subscribeRealTimeDeviceData, for the
		// online-offline topic.
		APISubscriber apiSubscriber = new APISubscriber();
		if (checkSubscribeParameters(subscriberDto)) {
			throw new BaseException("10013", "参数不得为空!");
		}

		// 检查是否已存在相同订阅，存在则删除
		checkSubscribe(subscriberDto, "online-offline");

		String type = subscriberDto.getSubscribeType().toUpperCase();
		switch (type) {
		case "HTTP":
			apiSubscriber = handleHttpSubscribe.handleSubscribe(subscriberDto, "online-offline");
			break;
		case "KAFKA":
			apiSubscriber = handleKafkaSubscribe.handleSubscribe(subscriberDto, "online-offline");
			break;
		case "RABBITMQ":
			apiSubscriber = handleRabbitMqSubscribe.handleSubscribe(subscriberDto, "online-offline");
			break;
		case "ROCKETMQ":
			apiSubscriber = handleRocketMqSubscribe.handleSubscribe(subscriberDto, "online-offline");
			break;
		case "MQTT":
			apiSubscriber = handleMqttSubscribe.handleSubscribe(subscriberDto, "online-offline");
			break;
		default:
			break;
		}
		return apiSubscriber.getSubscriberId();
	}

	/**
	 * 终端接入设备信息同步
	 */
	public Long uploadDeviceInfo(APISubscribDto subscriberDto) {
		// Same flow as subscribeRealTimeDeviceData, for the uploadDevice topic.
		APISubscriber apiSubscriber = new APISubscriber();
		if (checkSubscribeParameters(subscriberDto)) {
			throw new BaseException("10013", "参数不得为空!");
		}

		// 检查是否已存在相同订阅，存在则删除
		checkSubscribe(subscriberDto, "uploadDevice");

		String type = subscriberDto.getSubscribeType().toUpperCase();
		switch (type) {
		case "HTTP":
			apiSubscriber = handleHttpSubscribe.handleSubscribe(subscriberDto, "uploadDevice");
			break;
		case "KAFKA":
			apiSubscriber = handleKafkaSubscribe.handleSubscribe(subscriberDto, "uploadDevice");
			break;
		case "RABBITMQ":
			apiSubscriber = handleRabbitMqSubscribe.handleSubscribe(subscriberDto, "uploadDevice");
			break;
		case "ROCKETMQ":
			apiSubscriber = handleRocketMqSubscribe.handleSubscribe(subscriberDto, "uploadDevice");
			break;
		case "MQTT":
			apiSubscriber = handleMqttSubscribe.handleSubscribe(subscriberDto, "uploadDevice");
			break;
		default:
			break;
		}
		return apiSubscriber.getSubscriberId();
	}

	/**
	 * 终端接入故障数据上报
	 */
	@Override
	public Long subscribeRealTimeDeviceFault(APISubscribDto subscriberDto) {

		// Same flow as subscribeRealTimeDeviceData, for the uploadFault topic.
		APISubscriber apiSubscriber = new APISubscriber();
		if (checkSubscribeParameters(subscriberDto)) {
			throw new BaseException("10013", "参数不得为空!");
		}

		// 检查是否已存在相同订阅，存在则删除
		checkSubscribe(subscriberDto, "uploadFault");

		String type = subscriberDto.getSubscribeType().toUpperCase();
		switch (type) {
		case "HTTP":
			apiSubscriber = handleHttpSubscribe.handleSubscribe(subscriberDto, "uploadFault");
			break;
		case "KAFKA":
			apiSubscriber = handleKafkaSubscribe.handleSubscribe(subscriberDto, "uploadFault");
			break;
		case "RABBITMQ":
			apiSubscriber = handleRabbitMqSubscribe.handleSubscribe(subscriberDto, "uploadFault");
			break;
		case "ROCKETMQ":
			apiSubscriber = handleRocketMqSubscribe.handleSubscribe(subscriberDto, "uploadFault");
			break;
		case "MQTT":
			apiSubscriber = handleMqttSubscribe.handleSubscribe(subscriberDto, "uploadFault");
			break;
		default:
			break;
		}
		return apiSubscriber.getSubscriberId();
	}

	/**
	 * 终端接入告警数据上报
	 * 
	 * @param subscriberDto
	 */
	@Override
	public Long subscribeRealTimeDeviceAlarm(APISubscribDto subscriberDto) {
		// Same flow as subscribeRealTimeDeviceData, for the uploadAlarm topic.
		APISubscriber apiSubscriber = new APISubscriber();
		if (checkSubscribeParameters(subscriberDto)) {
			throw new BaseException("10013", "参数不得为空!");
		}

		// 检查是否已存在相同订阅，存在则删除
		checkSubscribe(subscriberDto, "uploadAlarm");

		String type = subscriberDto.getSubscribeType().toUpperCase();
		switch (type) {
		case "HTTP":
			apiSubscriber = handleHttpSubscribe.handleSubscribe(subscriberDto, "uploadAlarm");
			break;
		case "KAFKA":
			apiSubscriber = handleKafkaSubscribe.handleSubscribe(subscriberDto, "uploadAlarm");
			break;
		case "RABBITMQ":
			apiSubscriber = handleRabbitMqSubscribe.handleSubscribe(subscriberDto, "uploadAlarm");
			break;
		case "ROCKETMQ":
			apiSubscriber = handleRocketMqSubscribe.handleSubscribe(subscriberDto, "uploadAlarm");
			break;
		case "MQTT":
			apiSubscriber = handleMqttSubscribe.handleSubscribe(subscriberDto, "uploadAlarm");
			break;
		default:
			break;
		}
		return apiSubscriber.getSubscriberId();
	}

	/**
	 * 删除订阅
	 *
	 * @param subscribDto
	 */
	@Override
	public void deleteSubscribe(APISubscribDto subscribDto) {
		// Both ids must be non-empty; the customer id is only checked for presence and plays no
		// part in which row is deleted.
		if (StringUtils.isEmpty(subscribDto.getSubscriberId())
				|| StringUtils.isEmpty(subscribDto.getCustomerId())) {
			throw new BaseException("10013", "参数不得为空!");
		}
		if (StringUtils.isEmpty(subscribDto.getSubscriberId())) {
			throw new BaseException("10013", ExceptionMsgConsts.paramNotNull("订阅ID"));
		}
		if (StringUtils.isEmpty(subscribDto.getCustomerId())) {
			throw new BaseException("10013", ExceptionMsgConsts.paramNotNull("客户ID"));
		} else {
			// The subscriber id must pass CommonUtils.isInteger before Long.parseLong, so a value
			// like '12a' is rejected with code 10012 rather than surfacing as a
			// NumberFormatException.
			if (!CommonUtils.isInteger(subscribDto.getSubscriberId())) {
				throw new BaseException("10012", "订阅ID为数字!");
			}
			// Looks up the stored entity by its numeric id and deletes it through the repository.
			APISubscriber apiSubscriber = apiSubscriberRepository
					.findBySubscriberId(Long.parseLong(subscribDto.getSubscriberId()));
			apiSubscriberRepository.delete(apiSubscriber);
		}
	}

	/**
	 * 检查是否已存在相同的订阅，存在则删除该订阅
	 * 
	 * @param apiSubscribDto
	 * @return
	 */
	@Override
	public Boolean checkSubscribe(APISubscribDto apiSubscribDto, String messageTopic) {

		log.debug("subscribeRealTimeDeviceData messageTopic=" + messageTopic);

		// 订阅方式的类型
		String type = apiSubscribDto.getSubscribeType().trim().toUpperCase();
		// The cast requires parameters to be a LinkedHashMap; for HTTP and Kafka it must also be
		// non-null because get is called on it.
		LinkedHashMap parameters = (LinkedHashMap) apiSubscribDto.getParameters();
		log.debug("subscribeRealTimeDeviceData type=" + type);
		log.debug("subscribeRealTimeDeviceData parameters=" + parameters);

		// Only HTTP and Kafka subscriptions are de-duplicated; every other type returns false
		// without any lookup. True means no match existed, false that a match was found and
		// deleted. The subscribe methods ignore this result.
		switch (type) {
		case "HTTP":
			// String.valueOf turns a missing subscribeUrl key into the text 'null', which is then
			// used as the URL in the lookup.
			return checkHttpSubscribe(apiSubscribDto.getTargetValue(), String.valueOf(parameters.get("subscribeUrl")),
					messageTopic, apiSubscribDto.getSubscriberDataType());
		case "KAFKA":
			return checkKafkaSubscribe(apiSubscribDto.getTargetValue(), messageTopic,
					String.valueOf(parameters.get("kafkaServers")), String.valueOf(parameters.get("kafkaTopic")),
					apiSubscribDto.getSubscriberDataType());
		default:
			return false;
		}
	}

	private Boolean checkKafkaSubscribe(String deviceId, String apiName, String kafkaServers, String kafkaTopic,
			String subscriberDataType) {
		log.debug("checkKafkaSubscribe deviceId=" + deviceId + ",apiName=" + apiName + ",kafkaServers=" + kafkaServers
				+ ",kafkaTopic=" + kafkaTopic + ",subscriberDataType=" + subscriberDataType);

		// A match needs the same device, API name, Kafka servers, Kafka topic and data type; if
		// any one differs, the older subscription stays in place alongside the new one.
		APISubscriber apiSubscriber = subscribeSendService.findByParamsAndApiNameAndKafkaServersAndKafkaTopic(deviceId,
				apiName, kafkaServers, kafkaTopic, subscriberDataType);
		log.debug("checkKafkaSubscribe apiSubscriber=" + apiSubscriber);
		// 验证是否存在推送方式
		if (apiSubscriber == null) {
			return true;
		}

		// Deletion goes through deleteSubscribe, so the found id is rendered as text and
		// TerminalConsts.custId is supplied to satisfy its non-empty customer check.
		APISubscribDto apiSubscribDto = new APISubscribDto();
		apiSubscribDto.setSubscriberId(apiSubscriber.getSubscriberId() + "");
		apiSubscribDto.setCustomerId(TerminalConsts.custId + "");

		this.deleteSubscribe(apiSubscribDto);
		return false;
	}

	private Boolean checkHttpSubscribe(String deviceId, String subscribeUrl, String messageTopic,
			String subscriberDataType) {

		// Matches on device, topic, URL and data type, then deletes the match the same way as the
		// Kafka check.
		APISubscriber apiSubscriber = subscribeSendService.findByParamsAndApiNameAndUrl(deviceId, messageTopic,
				subscribeUrl, subscriberDataType);
		// 验证是否存在推送方式
		if (apiSubscriber == null) {
			return true;
		}
		APISubscribDto apiSubscribDto = new APISubscribDto();
		apiSubscribDto.setSubscriberId(apiSubscriber.getSubscriberId() + "");
		apiSubscribDto.setCustomerId(TerminalConsts.custId + "");
		this.deleteSubscribe(apiSubscribDto);
		return false;
	}

	/**
	 * 查询订阅接口
	 *
	 * @param querySubscribeDto
	 * @param page
	 * @return
	 */
	@Override
	public List<QuerySubscribeRespDto> findSubscribeForPage(QuerySubscribeDto querySubscribeDto, PageInfo page) {
		// The DTO goes through CheckSqlInjection before getSqlParam writes its fields into the SQL
		// text.
		CheckSqlInjection.checkObject(querySubscribeDto);
		// 对输入的参数进行验证
		if ("HTTP".equals(querySubscribeDto.getSubscribeType()) && !StringUtils.isEmpty(querySubscribeDto.getTopic())) {
			// HTTP queries may not filter by topic; other subscribe types may.
			throw new BaseException("10012", ExceptionMsgConsts.illegalParam("topic"));
		}

		StringBuilder sqlValue = new StringBuilder();
		// The inner join keeps only subscriptions whose TARGET_VALUE equals an existing cb_spec
		// spec_id, and adds that spec's name to each row.
		sqlValue.append(
				"SELECT subs.TARGET_VALUE targetValue, subs.API_SUBSCRIBER_ID subscribeId,subs.API_NAME apiName,subs.API_ID apiId, subs.API_SUBSCRIBER_TYPE subscribeType,")
				.append("subs.API_SUBSCRIBER_TARGET subscribeTarget, subs.CREATE_DATE createDate, subs.URL url,")
				.append("subs.params params,subs.SERVER_STATUS status, subs.AUTH_INFO authInfo,c.spec_name specName,subs.SUBSCRIBER_DATA_TYPE subscribeDataType")
				.append(" from cb_api_subscriber subs inner join cb_spec c")
				.append(" on subs.TARGET_VALUE = c.spec_id");

		// The same string, including its :targetValue placeholder and ORDER BY, is reused by
		// count, so the total and the page are filtered identically.
		String sqlStr = sqlValue.append(getSqlParam(querySubscribeDto)).toString();

		Query query = entityManager.createNativeQuery(sqlStr);
		// Binds only when getSqlParam added the placeholder, using the same emptiness test;
		// binding a name absent from the SQL would make JPA reject the parameter.
		if (!StringUtils.isEmpty(querySubscribeDto.getTargetValue())) {
			query.setParameter("targetValue", querySubscribeDto.getTargetValue());
		}
		// Each scalar alias must match both a SELECT alias and a QuerySubscribeRespDto property,
		// because aliasToBean sets bean properties by alias name; subscribeId is read as Long and
		// createDate as a timestamp.
		query.unwrap(SQLQuery.class).addScalar("subscribeId", StandardBasicTypes.LONG)
				.addScalar("targetValue", StandardBasicTypes.STRING)
				.addScalar("subscribeTarget", StandardBasicTypes.STRING)
				.addScalar("apiName", StandardBasicTypes.STRING).addScalar("apiId", StandardBasicTypes.STRING)
				.addScalar("subscribeType", StandardBasicTypes.STRING)
				.addScalar("subscribeDataType", StandardBasicTypes.STRING)
				.addScalar("createDate", StandardBasicTypes.TIMESTAMP).addScalar("url", StandardBasicTypes.STRING)
				.addScalar("params", StandardBasicTypes.STRING).addScalar("status", StandardBasicTypes.STRING)
				.addScalar("authInfo", StandardBasicTypes.STRING).addScalar("specName", StandardBasicTypes.STRING)
				.setResultTransformer(Transformers.aliasToBean(QuerySubscribeRespDto.class));

		if (page != null) {
			// Pages are zero-based: pageSize 10 and pageNumber 2 skip 20 rows and return rows 21
			// to 30. The total comes from a separate count over the unpaged SQL.
			query.setFirstResult(page.getPageSize() * page.getPageNumber());
			query.setMaxResults(page.getPageSize());
			page.setTotalNumber(count(sqlStr, querySubscribeDto.getTargetValue()));
		}

		List<QuerySubscribeRespDto> resultList = query.getResultList();

		log.debug("findSubscribeForPage respDto=", resultList);
		for (QuerySubscribeRespDto querySubscribeRespDto : resultList) {
			// Kafka rows get params copied into url, so the URL field shows the Kafka settings.
			if (querySubscribeRespDto.getSubscribeType().equals("KAFKA")) {
				querySubscribeRespDto.setUrl(querySubscribeRespDto.getParams());
			}

			// Status '0' is labelled 正常 and any other value 挂起; a row with a null status or
			// subscribe type would throw here.
			querySubscribeRespDto.setStatusStr(querySubscribeRespDto.getStatus().equals("0") ? "正常" : "挂起");
			// convertApiName throws for an unrecognised API_NAME, so a single such row fails the
			// whole query.
			querySubscribeRespDto.setApiNameStr(convertApiName(querySubscribeRespDto.getApiName()));
		}
		return resultList;
	}

	private StringBuilder getSqlParam(QuerySubscribeDto querySubscribeDto) {
		// Starting with 1=1 lets every optional filter begin with AND. Only targetValue is bound
		// as a parameter; the other values are written into the SQL text between quotes, and topic
		// and url use LIKE with wildcards on both sides.
		StringBuilder sqlParam = new StringBuilder(" where 1=1 ");

		if (!StringUtils.isEmpty(querySubscribeDto.getTargetValue())) {
			sqlParam.append(" AND subs.TARGET_VALUE = :targetValue");
		}
		if (!StringUtils.isEmpty(querySubscribeDto.getSubscribeTarget())) {
			sqlParam.append(" AND subs.API_SUBSCRIBER_TARGET = '").append(querySubscribeDto.getSubscribeTarget())
					.append("' ");
		}
		if (!StringUtils.isEmpty(querySubscribeDto.getSubscribeType())) {
			sqlParam.append(" AND subs.API_SUBSCRIBER_TYPE = '").append(querySubscribeDto.getSubscribeType())
					.append("' ");
		}
		if (!StringUtils.isEmpty(querySubscribeDto.getSubscriberDataType())) {
			sqlParam.append(" AND subs.SUBSCRIBER_DATA_TYPE = '").append(querySubscribeDto.getSubscriberDataType())
					.append("' ");
		}
		if (!StringUtils.isEmpty(querySubscribeDto.getApiName())) {
			sqlParam.append(" AND subs.API_NAME = '").append(querySubscribeDto.getApiName()).append("' ");
		}
		if (!StringUtils.isEmpty(querySubscribeDto.getTopic())) {
			sqlParam.append(" AND subs.params like '%").append(querySubscribeDto.getTopic()).append("%' ");
		}
		if (!StringUtils.isEmpty(querySubscribeDto.getUrl())) {
			// The url filter matches either the URL column or the params column, in line with
			// findSubscribeForPage showing params as the URL for Kafka rows.
			sqlParam.append(" AND (subs.URL LIKE '%").append(querySubscribeDto.getUrl()).append("%' ")
					.append(" or subs.params like '%").append(querySubscribeDto.getUrl()).append("%') ");
		}
		if (!StringUtils.isEmpty(querySubscribeDto.getStatus())) {
			sqlParam.append(" AND subs.SERVER_STATUS = '").append(querySubscribeDto.getStatus()).append("' ");
		}
		// Newest first; this ordering also ends up inside the count subquery.
		sqlParam.append(" order by subs.CREATE_DATE desc ");
		return sqlParam;
	}

	@Override
	public void addSubscribe(APISubscribDto apiSubscribDto) {
		log.debug("接收参数：" + JSON.toJSONString(apiSubscribDto));
		// 订阅ID
		String subscribeId = apiSubscribDto.getSubscriberId();
		// 订阅服务
		String apiName = apiSubscribDto.getApiName();
		if (StringUtils.isEmpty(apiName))
			throw new BaseException("10013", ExceptionMsgConsts.paramNotNull("apiName"));
		// Split before the branch but used only when no subscriber id is given.
		String[] apis = apiName.split(",");
		// With a subscriber id, apiName is matched whole, so a list such as
		// 'uploadInfo,uploadAlarm' is rejected as illegal. The single subscribe call re-creates
		// the subscription, and the DTO keeps the id it came with.
		if (!StringUtils.isEmpty(subscribeId)) {
			switch (apiName) {
			case "uploadInfo":
				subscribeRealTimeDeviceData(apiSubscribDto);
				break;
			case "uploadAlarm":
				subscribeRealTimeDeviceAlarm(apiSubscribDto);
				break;
			case "uploadFault":
				subscribeRealTimeDeviceFault(apiSubscribDto);
				break;
			case "online-offline":
				subscribeRealTimeDeviceState(apiSubscribDto);
				break;
			case "uploadDevice":
				uploadDeviceInfo(apiSubscribDto);
				break;
			default:
				throw new BaseException("10012", ExceptionMsgConsts.illegalParam("订阅服务"));
			}

		} else {
			// Without an id, each listed API is subscribed in turn and the new ids are joined with
			// trailing spaces: ids 5 and 6 for 'uploadInfo,uploadAlarm' give '5 6 '. An unknown
			// name throws only after earlier entries have been processed.
			StringBuilder ids = new StringBuilder();
			String id = "";
			for (String str : apis) {
				switch (str) {
				case "uploadInfo":
					id = subscribeRealTimeDeviceData(apiSubscribDto) + "";
					ids.append(id).append(" ");
					break;
				case "uploadAlarm":
					id = subscribeRealTimeDeviceAlarm(apiSubscribDto) + "";
					ids.append(id).append(" ");
					break;
				case "uploadFault":
					id = subscribeRealTimeDeviceFault(apiSubscribDto) + "";
					ids.append(id).append(" ");
					break;
				case "online-offline":
					id = subscribeRealTimeDeviceState(apiSubscribDto) + "";
					ids.append(id).append(" ");
					break;
				case "uploadDevice":
					id = uploadDeviceInfo(apiSubscribDto) + "";
					ids.append(id).append(" ");
					break;
				default:
					throw new BaseException("10012", ExceptionMsgConsts.illegalParam("订阅服务"));
				}
			}
			// The joined ids reach the caller through the same DTO rather than a return value.
			apiSubscribDto.setSubscriberId(ids.toString());
		}
	}

	@Override
	public Boolean checkMqtt(MqttParametersDto mqttParametersDto) {

		// 在订阅参数内模糊查询包含该密码的订阅，再逐个比对clientId、userName和password
		List<APISubscriber> apiSubscribers = apiSubscriberRepository
				.findAPISubscribersByParamsContains(mqttParametersDto.getPassword());

		if (!CollectionUtils.isEmpty(apiSubscribers)) {
			for (APISubscriber apiSubscriber : apiSubscribers) {
				// Each candidate's params must parse as JSON; the first row whose clientId,
				// userName and password all equal the request returns true. StringUtils.pathEquals
				// compares the strings after normalising them as paths.
				JSONObject params = JSONObject.parseObject(apiSubscriber.getParams());
				if (StringUtils.pathEquals(params.getString("clientId"), mqttParametersDto.getClientId())
						&& StringUtils.pathEquals(params.getString("userName"), mqttParametersDto.getUserName())
						&& StringUtils.pathEquals(params.getString("password"), mqttParametersDto.getPassword())) {
					return true;
				}
			}
		}
		// No candidates, or none matching all three fields, gives false.
		return false;
	}



	@Override
	public void deleteBatchDevices(String deviceIds) {
		if (StringUtils.isEmpty(deviceIds))
			throw new BaseException("10013", ExceptionMsgConsts.paramNotNull("设备ID"));
		// Ids are split on commas without trimming, so 'a, b' yields 'a' and ' b'.
		String[] ids = deviceIds.split(",");

		List<String> deviceIdList = new ArrayList<>();

		for (String id : ids) {
			deviceIdList.add(id);
		}

		// Terminals are deleted before their relations, and both calls get the same list.
		this.terminalService.deleteBatchTerminal(deviceIdList);
		terminalRelationService.deleteBatchRelations(deviceIdList);
	}

	/**
	 * Counts the rows of the given SQL by wrapping it as a subquery; no parameters are bound, so
	 * sqlStr must contain no named placeholders.
	 */
	private Long countSubscriber(String sqlStr) {
		StringBuilder sql = new StringBuilder("select count(1) num from (" + sqlStr + ") t1");

		Query query = entityManager.createNativeQuery(sql.toString());
		query.unwrap(SQLQuery.class).addScalar("num", StandardBasicTypes.LONG);

		return (Long) query.getSingleResult();
	}

	/**
	 * Maps the five API names used by the subscribe methods to display labels; any other value
	 * throws BaseException.
	 */
	private String convertApiName(String apiName) {
		switch (apiName) {
		case "uploadInfo":
			return "上行数据";
		case "uploadAlarm":
			return "上行告警";
		case "uploadFault":
			return "上行故障";
		case "online-offline":
			return "在线离线";
		case "uploadDevice":
			return "设备同步";
		default:
			throw new BaseException("非法数据!");
		}
	}

	/**
	 * Like countSubscriber, but binds targetValue under the same non-empty test as getSqlParam, so
	 * it accepts the SQL built by findSubscribeForPage.
	 */
	private Long count(String sqlStr, String targetValue) {
		StringBuilder sql = new StringBuilder("select count(1) num from (" + sqlStr + ") t1");

		Query query = entityManager.createNativeQuery(sql.toString());
		if (!StringUtils.isEmpty(targetValue)) {
			query.setParameter("targetValue", targetValue);
		}
		query.unwrap(SQLQuery.class).addScalar("num", StandardBasicTypes.LONG);

		return (Long) query.getSingleResult();
	}

}
