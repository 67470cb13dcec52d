/*
 * Checks version ordering in two ways: VersionOrdering applied directly to strings, and the
 * ConfigurationItemIdComparator taken from a Spring context that scans the ordering package. The
 * second test compares single comparators, whose results are partial: processResult carries the
 * sign, and processedLeft is expected to be false for inputs such as "1.x" or "-".
 */
package ai.digital.deploy.core.common.ordering

import com.torrotro.deployit.engine.api.dto.ConfigurationItemId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.context.annotation.AnnotationConfigApplicationContext

class VersionOrderingTest {

  private val context = new AnnotationConfigApplicationContext("ai.digital.deploy.core.common.ordering")

  @Test
  def sortsVersionsAndIdsThroughTheSpringContext(): Unit = {
    // The empty string sorts first and "abc" last, "1.10" sorts after "1.2" by number, and
    // "1.0-beta" sorts before "1.0".
    assertEquals(List("", "1.0-beta", "1.0", "1.2", "1.10", "2.0.0-rc.1", "abc"),
      List("1.10", "1.2", "abc", "1.0-beta", "", "1.0", "2.0.0-rc.1").sorted(VersionOrdering))

    val ids = List("Applications/app/1.10", "Applications/app/1.2", "Applications/app/1.0").map(new ConfigurationItemId(_))
    val sorted = ids.sorted(Ordering.comparatorToOrdering(context.getBean(classOf[ConfigurationItemIdComparator])))
    assertEquals(List("Applications/app/1.0", "Applications/app/1.2", "Applications/app/1.10"), sorted.map(_.getId))
  }

  @Test
  def partRulesOfTheComparators(): Unit = {
    // Reduces a partial comparison to -1, 0 or 1, so the expectations do not depend on magnitude.
    def cmp(c: PartialComparator[String], a: String, b: String) = Integer.signum(c.compare(a, b).processResult)
    val semVer = new SemVerComparator
    val parts = new VersionPartsComparator
    assertEquals(-1, cmp(semVer, "1.0.0-beta", "1.0.0"))
    assertEquals(-1, cmp(semVer, "1.0.0-rc", "1.0.0-rc.1"))
    assertEquals(-1, cmp(semVer, "1.2.3", "1.10.0"))
    assertEquals(-1, cmp(parts, "1.0-1", "1.0"))
    assertEquals(1, cmp(parts, "1.0.1", "1.0"))
    // The empty part between the two dots must sort before the 1 in "1.1.2".
    assertEquals(-1, cmp(parts, "1..2", "1.1.2"))
    assertEquals(-1, cmp(new NumericComparator, "1.2", "1.10"))
    assertEquals(false, new NumericComparator().compare("1.x", "1.0").processedLeft)
    assertEquals(false, parts.compare("-", "1").processedLeft)

    val numericAndText = new AnnotationConfigApplicationContext(classOf[LexicographicalComparator],
      classOf[NumericComparator], classOf[ConfigurationItemIdComparator]).getBean(classOf[ConfigurationItemIdComparator])
    assertEquals(1, Integer.signum(numericAndText.compare("1.2.3.10", "1.2.3.9")))
  }
}
