package com.telletix.informationservice.providers.metadata;

import com.telletix.informationservice.InformationService;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * The information service as the application joins it, for tests: every bean of com.telletix,
 * the schemas of telletix.schema-resources and telletix.schema-directories, PostgreSQL from application.properties.
 */
@SpringBootApplication(scanBasePackages = "com.telletix")
public class TestApplication {

	/**
	 * schema-directories defaults to empty, so it may be left unset. schema-resources has no
	 * default and must be configured.
	 */
	@Bean
	public InformationService informationService(@Value("${telletix.schema-resources}") List<String> schemaResources,
			@Value("${telletix.schema-directories:}") List<String> schemaDirectories) {
		InformationService informationService = new InformationService();
		informationService.setEndpointName("test");
		informationService.setSchemaResources(schemaResources);
		informationService.setSchemaDirectories(schemaDirectories);
		return informationService;
	}
}
