/*
 * Starts the Spring Boot SSE push service and scans components across all com.branovik packages,
 * which includes the IdGenerator component in com.branovik.base.
 */
package com.branovik.sse.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/** 
 * <pre> 
 * 描述： SSE推送服务启动类
 * </pre> 
 */
@SpringBootApplication(scanBasePackages = "com.branovik")
public class SseServerApplication {

	public static void main(String[] args) {
		SpringApplication.run(SseServerApplication.class, args);
	}

}
