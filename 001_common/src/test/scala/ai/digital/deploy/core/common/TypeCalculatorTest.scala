/*
 * Builds a small type system in the global descriptor registry and checks which deployed type the
 * calculator picks for a deployable and container pair. The types are registered in field
 * initializers, so registration runs before each test method.
 */
package ai.digital.deploy.core.common

import com.torrotro.deployit.checks.Checks
import com.torrotro.deployit.plugin.api.reflect.{Descriptor, DescriptorRegistry, Type}
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer
import org.junit.jupiter.api.Assertions.{assertEquals, assertNull, assertThrows}
import org.junit.jupiter.api.Test

import java.util.Collections.{emptyList, singletonList}

class TypeCalculatorTest {

  /**
   * Registers a descriptor with at most one supertype, where a null supertype gives an empty list;
   * deployable and container stay null unless given.
   */
  private def register(name: String, superType: Type, deployable: Type = null, container: Type = null, virtual: Boolean = false): Type = {
    val t = Type.valueOf(name)
    DescriptorRegistry.register(new Descriptor(t, if (superType == null) emptyList() else singletonList(superType), deployable, container, virtual))
    t
  }

  private val edc = Type.valueOf(classOf[EmbeddedDeployedContainer[_, _]])
  private val host = register("test.Host", null)
  private val unixHost = register("test.UnixHost", host)
  private val file = register("test.File", null)
  private val folder = register("test.Folder", null)
  register("test.FileOnHost", edc, file, host)
  private val fileOnUnixHost = register("test.FileOnUnixHost", edc, file, unixHost)
  // This virtual file type also targets UnixHost, yet the first assertion expects FileOnUnixHost
  // as the single answer.
  register("test.VirtualFileOnUnixHost", edc, file, unixHost, virtual = true)
  register("test.FolderOnUnixHost", edc, folder, unixHost)
  register("test.OtherFolderOnUnixHost", edc, folder, unixHost)

  @Test
  def findsTheMostSpecificDeployedType(): Unit = {
    val calculator = new TypeCalculator
    assertEquals(fileOnUnixHost, calculator.findMostSpecificDeployedType(file, unixHost))
    // FolderOnUnixHost and OtherFolderOnUnixHost both fit folder on UnixHost, so the single lookup
    // must throw, while the all-matches lookup below returns both.
    assertThrows(classOf[Checks.IncorrectArgumentException], () => calculator.findMostSpecificDeployedType(folder, unixHost))
    // Both folder types target UnixHost, which a plain Host is not, so no type is found.
    assertNull(calculator.findMostSpecificDeployedType(folder, host))
    assertEquals(2, calculator.findAllMostSpecificDeployedTypesForDeployableAndContainerTypes(folder, unixHost).size)
  }
}
