/*
 * Orders configuration item ids by the last segment of their id path, asking injected partial
 * comparators in turn; the first that processes either name decides.
 */
package ai.digital.deploy.core.common.ordering

import java.util
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import java.util.Comparator
import scala.jdk.CollectionConverters.ListHasAsScala

@Component
class ConfigurationItemIdComparator @Autowired()(comparators: util.List[PartialComparator[String]]) extends Comparator[ConfigurationItemId] {

  override def compare(o1: ConfigurationItemId, o2: ConfigurationItemId): Int =
    compare(getName(o1), getName(o2))

  def compare(name1: String, name2: String): Int =
    // The view keeps mapping lazy, so later comparators are not called once one processes a name;
    // if none processes either, the result is -1.
    comparators.asScala.view.map(c => c.compare(name1, name2)).collectFirst {
      case result if result.processedLeft && result.processedRight =>
        result.processResult
      // A name processed by only this comparator sorts before the other.
      case result if result.processedLeft =>
        -1
      case result if result.processedRight =>
        1
    }.getOrElse(-1)

  /**
   * For "Applications/app/1.0" this gives "1.0"; an id with no slash is used whole.
   */
  def getName(ciId: ConfigurationItemId): String = {
    val id = ciId.getId
    id.lastIndexOf('/') match {
      case -1 => id
      case offset => id.substring(offset + 1)
    }
  }
}
