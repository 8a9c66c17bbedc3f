/*
 * Starts the Spring Boot application, with component scanning and auto-configuration reaching this
 * package and the packages below it.
 */
package com.lc.ibps;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class BpmProviderApplication {
	public static void main(String[] args) {
		SpringApplication.run(BpmProviderApplication.class, args);
	}
}
