package ai.digital.deploy.core.common.ordering

import org.springframework.core.annotation.Order
import org.springframework.stereotype.Component

import scala.util.matching.Regex

// NUM is an early definition so that it is initialized before the superclass constructor uses it
@Component
@Order(0)
class SemVerComparator() extends {
  private val NUM = "(0|[1-9][0-9]*)"
} with RegexComparator(
  new Regex(
    raw"^$NUM(?:\.$NUM(?:\.$NUM)?)?(?:-([0-9a-zA-Z-]+)?(?:\.$NUM)?)?$$",
    "int-major", "int-minor", "int-patch", "string-pre-release", "int-pre-release-order"))
