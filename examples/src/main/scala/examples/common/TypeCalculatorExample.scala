/*
 * Registers host, file and folder types along with their embedded deployed types, then prints the
 * type the calculator picks for each deployable and container pair, including an empty answer and
 * an ambiguous one.
 */
package examples.common

import ai.digital.deploy.core.common.TypeCalculator
import com.torrotro.deployit.checks.Checks
import com.torrotro.deployit.plugin.api.reflect.{Descriptor, DescriptorRegistry, Type}
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer

import java.util.Collections.{emptyList, singletonList}

/** The host's part: registers a small type system, then asks for the most specific embedded deployed type. */
object TypeCalculatorExample extends App {
  /**
   * Registers a descriptor with at most one supertype; a null supertype becomes an empty list.
   */
  def register(name: String, superType: Type, deployable: Type = null, container: Type = null, virtual: Boolean = false): Type = {
    val t = Type.valueOf(name)
    DescriptorRegistry.register(new Descriptor(t, if (superType == null) emptyList() else singletonList(superType), deployable, container, virtual))
    t
  }

  val edc = Type.valueOf(classOf[EmbeddedDeployedContainer[_, _]])
  val host = register("overthere.Host", null)
  val unixHost = register("overthere.UnixHost", host)
  val file = register("file.File", null)
  val folder = register("file.Folder", null)
  register("file.DeployedFile", edc, file, host)
  register("file.DeployedUnixFile", edc, file, unixHost)
  // A virtual type on UnixHost; for file on UnixHost the lookup is expected to return
  // DeployedUnixFile, not this type.
  register("file.VirtualUnixFile", edc, file, unixHost, virtual = true)
  register("file.DeployedFolder", edc, folder, unixHost)
  register("file.OtherDeployedFolder", edc, folder, unixHost)

  val calculator = new TypeCalculator
  println(s"<$file, $unixHost> -> ${calculator.findMostSpecificDeployedType(file, unixHost)}")
  // DeployedFile is the only file type aimed at host itself, so it is the answer here.
  println(s"<$file, $host> -> ${calculator.findMostSpecificDeployedType(file, host)}")
  // Prints null, because both folder types target UnixHost, which a plain host is not.
  println(s"<$folder, $host> -> ${calculator.findMostSpecificDeployedType(folder, host)}")
  // Two non-virtual folder types target UnixHost, so this lookup throws
  // IncorrectArgumentException.
  try calculator.findMostSpecificDeployedType(folder, unixHost)
  catch {
    case e: Checks.IncorrectArgumentException => println(s"<$folder, $unixHost> refused: ${e.getMessage}")
  }
}
