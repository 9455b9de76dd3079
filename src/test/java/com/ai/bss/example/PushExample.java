/*
 * Runs a full HTTP push against a local receiver. It starts a receiver on a free port, boots the
 * application and seeds a message spec. It then subscribes product 100's raw uploadInfo data to
 * the receiver's URL and feeds one event to handleMessage. The receiver prints each request body
 * it gets, so the console shows what was pushed, and finally stops the receiver even when startup
 * fails.
 */
package com.ai.bss.example;

import com.ai.bss.Application;
import com.ai.bss.terminalSubscribePush.dto.APISubscribDto;
import com.ai.bss.terminalSubscribePush.service.SubscribeDeviceDataService;
import com.ai.bss.terminalSubscribePush.service.TerminalSubscribePushService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 示例：启动模块，以 HTTP 订阅本示例自己的接收端，用 handleMessage 推送一条消息，打印接收端收到的内容
 */
public class PushExample {

	public static void main(String[] args) throws Exception {
		// Port 0 lets the operating system pick a free port, which is read back below to build the
		// subscription URL.
		HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/", exchange -> {
			System.out.println("接收端收到：" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Status 200 with length -1 sends no body; the sender discards bodies and reports only
			// the status.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		receiver.start();
		// The context closes at the end of this block, before finally stops the receiver.
		try (ConfigurableApplicationContext context = SpringApplication.run(Application.class, args)) {
			// 产品 100 的消息规格 1，主题 uploadInfo
			context.getBean(JdbcTemplate.class)
					.update("insert into cb_terminal_message_spec values (1, 100, null, 'uploadInfo')");

			APISubscribDto subscribe = new APISubscribDto();
			subscribe.setTargetValue("100");
			subscribe.setSubscribeType("HTTP");
			subscribe.setApiName("uploadInfo");
			// Data type 1 means raw data.
			subscribe.setSubscriberDataType("1");
			LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
			parameters.put("subscribeUrl", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/data");
			subscribe.setParameters(parameters);
			context.getBean(SubscribeDeviceDataService.class).addSubscribe(subscribe);

			// The event's eventSpecId 1 and resourceSpecId 100 match the seeded spec row and the
			// subscribed product.
			context.getBean(TerminalSubscribePushService.class).handleMessage(
					"{\"eventSpecId\":\"1\",\"resourceSpecId\":\"100\",\"resourceId\":\"11\",\"data\":{\"temperature\":21.5}}");
		} finally {
			receiver.stop(0);
		}
	}
}
