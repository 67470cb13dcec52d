/*
 * Turns every regex match in a string into version parts for the list-based comparator; each
 * capture group becomes an Int when it parses, otherwise a String, and groups named with a
 * "string" prefix are always kept as text.
 */
package ai.digital.deploy.core.common.ordering

import scala.util.matching.Regex

class RegexComparator(r: Regex) extends ListBasedPartialComparator[String] {
  override def calculateSeq(t: String): Seq[VersionPart] = {
    val matchIterator = r.findAllMatchIn(t)
    matchIterator.flatMap { m =>
      // zipAll pads missing group names with null, so groups without a name reach the first case
      // and are parsed like "int" groups.
      m.groupNames.zipAll(m.subgroups, null, null)
    }.map {
      case (null, group) =>
        intOrString(group)
      case (groupName, group) if groupName.startsWith("int") =>
        intOrString(group)
      case (groupName, group) if groupName.startsWith("string") =>
        string(group)
    }
      .map(VersionPart("", _))
      .toSeq
  }

  private[this] def intOrString(group: String): Either[String, Int] = {
    scala.util.Try(group.toInt) match {
      case scala.util.Success(value) =>
        Right(value)
      // For example, "12" gives Right(12) and "rc1" gives Left("rc1"); any other failure is
      // rethrown.
      case scala.util.Failure(_: NumberFormatException) =>
        Left(group)
      case scala.util.Failure(ex) =>
        throw ex
    }
  }

  private[this] def string(group: String): Either[String, Int] = {
    Left(group)
  }
}
