/*
 * Compares two strings with String.compareTo and marks both sides as processed.
 */
package ai.digital.deploy.core.common.ordering

import org.springframework.core.annotation.Order
import org.springframework.stereotype.Component

/**
  * Lexicographical ordering of strings, the catch-all consulted after the others
  */
@Order(2)
@Component
class LexicographicalComparator extends PartialComparator[String] {
  override def compare(left: String, right: String):ComparisonResult = new ComparisonResult() {
    override def processedRight: Boolean = true

    override def processedLeft: Boolean = true

    // Ordering is case-sensitive by UTF-16 code unit, so "Z" sorts before "a"; a null argument
    // throws NullPointerException.
    override def processResult: Int = left.compareTo(right)
  }
}
