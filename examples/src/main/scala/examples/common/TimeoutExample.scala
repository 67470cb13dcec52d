/*
 * Registers the timeout converter with a Spring conversion service so strings convert to Pekko
 * Timeout, then calls the companion directly for null and for text it refuses.
 */
package examples.common

import ai.digital.deploy.core.common.PekkoTimeoutConverter
import org.springframework.core.convert.support.DefaultConversionService
import org.apache.pekko.util.Timeout

/** The host's part: registers the converter for configuration binding and converts configuration text. */
object TimeoutExample extends App {
  val conversions = new DefaultConversionService
  conversions.addConverter(new PekkoTimeoutConverter)
  for (text <- List("5 seconds", "200ms", "1 minute"))
    println(s"'$text' -> ${conversions.convert(text, classOf[Timeout])}")
  println(s"null -> ${PekkoTimeoutConverter.convert(null)}")
  // "soon" is not a duration, so a RuntimeException is expected and its message printed.
  try PekkoTimeoutConverter.convert("soon")
  catch {
    case e: RuntimeException => println(s"'soon' refused: ${e.getMessage}")
  }
}
