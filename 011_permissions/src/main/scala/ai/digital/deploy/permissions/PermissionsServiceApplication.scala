/*
 * Starts the permissions Spring Boot service without Spring's DataSource auto-configuration, first
 * turning off Liquibase analytics with a system property.
 */
package ai.digital.deploy.permissions

import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.jdbc.autoconfigure.DataSourceAutoConfiguration

@SpringBootApplication(exclude = Array(classOf[DataSourceAutoConfiguration])) class PermissionsServiceApplication {}
object PermissionsServiceApplication extends App {
  // Set before the run call, so the property is already in place while the application context
  // starts.
  System.setProperty("liquibase.analytics.enabled", "false");

  SpringApplication.run(classOf[PermissionsServiceApplication], args: _*)
}
