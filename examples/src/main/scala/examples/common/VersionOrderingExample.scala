/*
 * Builds a Spring context over the ordering package, sorts version strings with VersionOrdering
 * and CI ids with the comparator bean, then closes the context.
 */
package examples.common

import ai.digital.deploy.core.common.ordering.{ConfigurationItemIdComparator, VersionOrdering}
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId
import org.springframework.context.annotation.AnnotationConfigApplicationContext

/** The host's part: a Spring context scans the ordering package, then versions and CI ids are sorted. */
object VersionOrderingExample extends App {
  val context = new AnnotationConfigApplicationContext("ai.digital.deploy.core.common.ordering")
  val versions = List("1.10", "1.2", "1.0-beta", "1.0", "2.0.0-rc.1", "abc", "")
  // Prints both lists: "" first, "abc" last, "1.0-beta" before "1.0", and "1.10" after "1.2".
  println(s"versions ${versions.mkString("[", ", ", "]")} sort as ${versions.sorted(VersionOrdering).mkString("[", ", ", "]")} (the empty version counts as 0)")
  val comparator = context.getBean(classOf[ConfigurationItemIdComparator])
  /**
   * The ids differ only in their last segment, so they order as those versions do: 1.0-beta, 1.2,
   * 1.10.
   */
  val ids = List("Applications/app/1.10", "Applications/app/1.2", "Applications/app/1.0-beta").map(new ConfigurationItemId(_))
  println(s"ids sort as ${ids.sorted(Ordering.comparatorToOrdering(comparator)).map(_.getId).mkString(", ")}")
  context.close()
}
