/*
 * Starts the Spring Boot application, which scans this package and its subpackages for components.
 */
package ec.tws2.back.lhia.erco;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class LhiaApplication {
	public static void main(String[] args) {
		SpringApplication.run(LhiaApplication.class, args);
	}
}
