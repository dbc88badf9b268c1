/*
 * Boots the Spring application: main hands its arguments to Spring Boot, which scans and wires
 * this package's components.
 */
package com.veldevel.ocp;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class OcpHostAgentApplication {

    public static void main(String[] args) {
        SpringApplication.run(OcpHostAgentApplication.class, args);
    }
}
