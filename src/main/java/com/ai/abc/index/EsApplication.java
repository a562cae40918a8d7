/*
 * Starts the Spring Boot application that hosts the Elasticsearch client, executor and repository
 * beans.
 */
package com.ai.abc.index;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class EsApplication {

    public static void main(String[] args) {
        SpringApplication.run(EsApplication.class, args);
    }
}
