/*
 * Orders version strings by passing them to a ConfigurationItemIdComparator, which the
 * Spring-built class stores in a shared reference, so compare needs that bean constructed first.
 */
package ai.digital.deploy.core.common.ordering

import java.util.concurrent.atomic.AtomicReference

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

object VersionOrdering extends Ordering[String] {

  val EMPTY_LAST_VERSION = ""
  val comparator = new AtomicReference[ConfigurationItemIdComparator]()

  override def compare(a: String, b: String): Int = {
    comparator.get().compare(get(a), get(b))
  }

  // Blank or missing versions are compared as "0"
  def get(s: String): String = {
    if (s == null || s.trim.isEmpty) "0" else s
  }

}

@Component
class VersionOrdering @Autowired()(configurationItemIdComparator: ConfigurationItemIdComparator) {
  // Each construction replaces the comparator that every later compare call reads.
  VersionOrdering.comparator.set(configurationItemIdComparator)
}
