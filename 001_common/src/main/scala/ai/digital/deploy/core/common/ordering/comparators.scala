/*
 * Compares version strings part by part. The string is split on "-", "_" and "." into parts that
 * are numeric or text, and each part keeps the separator that came before it. Parts are compared
 * in order and the first difference decides the result. ComparisonResult also reports whether each
 * side could be read, so a caller can tell whether the result is meaningful.
 */
package ai.digital.deploy.core.common.ordering

import org.springframework.core.annotation.Order
import org.springframework.stereotype.Component

import scala.util.{Failure, Success, Try}

trait PartialComparator[T] {
  def compare(left: T, right: T): ComparisonResult

  trait ComparisonResult {
    def processedLeft: Boolean

    def processedRight: Boolean

    def processResult: Int
  }
}

case class VersionPart(separator: String, value: Either[String, Int])

abstract class ListBasedPartialComparator[T] extends PartialComparator[T] {

    override def compare(left: T, right: T): ComparisonResult = {
        val l1 = calculateSeq(left)
        val l2 = calculateSeq(right)
        new ComparisonResult {
            // A null input counts as processed even though its part list is empty, while a
            // non-null string with no parts does not.
            override def processedLeft: Boolean = left == null || l1.nonEmpty
            override def processedRight: Boolean = right == null || l2.nonEmpty
            override def processResult: Int = doCompare(l1, l2)
        }
    }

    /**
     * Missing trailing parts are padded with Left(null). Example: "1.0" against "1.0-1" differs
     * first at index 2, where a "-"-prefixed number follows a "." part, so "1.0" is greater and
     * the result is 1.
     */
    def doCompare(l1: Seq[VersionPart], l2: Seq[VersionPart]): Int = {
        l1
            .map(e1=>e1.value)
            .zipAll(l2.map(e2=>e2.value), Left(null), Left(null))
            .zipWithIndex
            .map(
                e => e match {
                    case ((Left(null), Left(null)), i: Int) => 0
                    case ((Left(null), Left(s2: String)), i: Int) => 1
                    case ((Left(null), Right(i2: Int)), i: Int) => if ("-".equals(l2(i).separator) && ".".equals(l2(i - 1).separator)) 1 else -1
                    case ((Left(s1: String), Left(null)), i: Int) => -1
                    case ((Right(i1: Int), Left(null)), i: Int) => if ("-".equals(l1(i).separator) && ".".equals(l1(i - 1).separator)) -1 else 1
                    case ((Left(s1: String), Left(s2: String)), i: Int) => s1.compareTo(s2)
                    case ((Right(i1: Int), Right(i2: Int)), i: Int) => i1.compareTo(i2)
                    // Left("") must be matched before the general String cases below it, so that
                    // an empty part ranks below a number.
                    case ((Left(""), Right(i2: Int)), i: Int) => -1
                    case ((Left(s1: String), Right(i2: Int)), i: Int) => 1
                    case ((Right(i1: Int), Left("")), i: Int) => 1
                    case ((Right(i1: Int), Left(s2: String)), i: Int) => -1
                }
            )
            .collectFirst {
                case i if i != 0 => i
            }
            .getOrElse(0)
    }

    def calculateSeq(t: T): Seq[VersionPart]
}

@Order(0)
@Component
class VersionPartsComparator extends ListBasedPartialComparator[String] {
    val SEPARATORS = "([-_\\.])"

    override def calculateSeq(t: String): Seq[VersionPart] = {
      if (t == null) {
          List()
      } else {
          // scalastyle:off
          ("" :: SEPARATORS
              .r
              .findAllMatchIn(t)
              .map(e => e.group(0))
              .toList).zip(
              t
                  .split(SEPARATORS)
                  .toList
                  .map(group => intOrString(group))
          ).map(
              part => VersionPart(part._1, part._2)
          )
      }
    }

    private def intOrString(group: String): Either[String, Int] = {
       Try(
            Integer.parseInt(group)
        ) match {
           case Success(value: Int) => Right(value)
           // Numbers too large for Int also fail here, so they are compared as text.
           case Failure(ex: NumberFormatException) => Left(group)
           case Failure(ex) => throw ex
        }
    }

}
