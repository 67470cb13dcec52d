/*
 * Splits a dot-separated string into integer version parts for the list-based partial comparator,
 * registered as a Spring bean at order 1.
 */
package ai.digital.deploy.core.common.ordering

import org.springframework.core.annotation.Order
import org.springframework.stereotype.Component

import scala.util.{Failure, Success}

@Order(1)
@Component
class NumericComparator() extends ListBasedPartialComparator[String] {
  override def calculateSeq(t: String): Seq[VersionPart] = {

    // "1.10.2" gives [1, 10, 2]; any non-integer part, as in "1.x", gives an empty sequence.
    val result = scala.util.Try(t.split("\\.").toList.map(e => VersionPart(".", Right(e.toInt))))

    result match {
      case Success(value) => value
      // Only a failed integer parse maps to no parts, so an empty string, whose split yields one
      // empty segment, also gives an empty list.
      case Failure(_: NumberFormatException) =>
        List.empty
      case Failure(ex) =>
        throw ex
    }
  }
}
