/*
 * Turns duration text into Pekko Timeout values through the HOCON duration parser: the Spring bean
 * serves configuration property binding, and the companion's variant also accepts null.
 */
package ai.digital.deploy.core.common

import ai.digital.configuration.central.deploy.converter.HoconDurationConverter
import org.apache.pekko.util.Timeout
import org.springframework.boot.context.properties.ConfigurationPropertiesBinding
import org.springframework.core.convert.converter.Converter
import org.springframework.stereotype.Component

@Component
@ConfigurationPropertiesBinding
class PekkoTimeoutConverter extends Converter[String, Timeout] {

  def convert(source: String): Timeout =
    new Timeout(HoconDurationConverter.convert(source))
}

object PekkoTimeoutConverter {

  def convert(source: String): Timeout =
    // A null source gives a null Timeout instead of reaching the parser.
    Option(source).map(s => new Timeout(HoconDurationConverter.convert(s))).orNull
}
