/*
 * Boots Spring with component scanning over the whole com.telletix package tree and defines the
 * InformationService bean from three configuration properties.
 */
package com.telletix.informationservice.service;

import com.telletix.informationservice.InformationService;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Starts the information service: every bean of com.telletix, the endpoints of this package
 * and the {@link InformationService} configured by application.properties.
 */
@SpringBootApplication(scanBasePackages = "com.telletix")
public class InformationServiceApplication {

	public static void main(String[] args) {
		SpringApplication.run(InformationServiceApplication.class, args);
	}

	/**
	 * telletix.endpoint-name and telletix.schema-resources have no default, so start-up fails when
	 * either is missing. schema-directories defaults to an empty value, which converts to an empty
	 * list. Comma-separated values are split into the list elements.
	 */
	@Bean
	public InformationService informationService(@Value("${telletix.endpoint-name}") String endpointName,
			@Value("${telletix.schema-resources}") List<String> schemaResources,
			@Value("${telletix.schema-directories:}") List<String> schemaDirectories) {
		InformationService informationService = new InformationService();
		informationService.setEndpointName(endpointName);
		informationService.setSchemaResources(schemaResources);
		informationService.setSchemaDirectories(schemaDirectories);
		return informationService;
	}
}
