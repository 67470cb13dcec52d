package ai.digital.configuration.central.deploy.converter

import com.typesafe.config.{ConfigFactory, ConfigUtil}

import scala.concurrent.duration.{FiniteDuration, NANOSECONDS}

/** Stand-in for the central configuration's converter, which no registry serves: hands on to Typesafe Config's duration parsing. */
object HoconDurationConverter {
  def convert(text: String): FiniteDuration =
    FiniteDuration(ConfigFactory.parseString("d = " + ConfigUtil.quoteString(text)).getDuration("d").toNanos, NANOSECONDS)
}
