/*
 * Checks that both an instance and the companion object turn duration text like "5 seconds" or
 * "200ms" into timeouts, and that null gives null.
 */
package ai.digital.deploy.core.common

import org.junit.jupiter.api.Assertions.{assertEquals, assertNull}
import org.junit.jupiter.api.Test

import scala.concurrent.duration._

class PekkoTimeoutConverterTest {

  @Test
  def convertsConfigurationTextToTimeouts(): Unit = {
    assertEquals(5.seconds, new PekkoTimeoutConverter().convert("5 seconds").duration)
    assertEquals(200.millis, PekkoTimeoutConverter.convert("200ms").duration)
    assertNull(PekkoTimeoutConverter.convert(null))
  }
}
