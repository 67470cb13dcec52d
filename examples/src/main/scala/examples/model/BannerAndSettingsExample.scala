/*
 * Parses banner kinds from text, round-trips a BannerInfo through JAXB marshalling and
 * unmarshalling, and prints a generated feature settings id and empty general settings.
 */
package examples.model

import ai.digital.deploy.sql.model.BannerInfo
import ai.digital.deploy.sql.model.settings.{FeatureSettings, GeneralSettings}
import jakarta.xml.bind.JAXBContext

import java.io.{StringReader, StringWriter}

/** The host's part: reads banner kinds from requests, marshals banners with JAXB, and ids feature settings. */
object BannerAndSettingsExample extends App {
  // fromValue throws IllegalArgumentException for a kind it does not accept; each kind is tried on
  // its own, so one refusal does not stop the loop.
  for (kind <- List("maintenance", "INFORMATION", "outage"))
    try println(s"kind '$kind' -> ${BannerInfo.BannerKind.fromValue(kind)}")
    catch {
      case e: IllegalArgumentException => println(s"kind '$kind' refused: ${e.getMessage}")
    }

  val jaxb = JAXBContext.newInstance(classOf[BannerInfo])
  val xml = new StringWriter()
  jaxb.createMarshaller().marshal(new BannerInfo(BannerInfo.BannerKind.MAINTENANCE, "Down for maintenance at 22:00"), xml)
  println(xml)
  /**
   * A fresh unmarshaller reads the written XML back; the cast is needed because unmarshal returns
   * Object.
   */
  val back = jaxb.createUnmarshaller().unmarshal(new StringReader(xml.toString)).asInstanceOf[BannerInfo]
  println(s"read back: ${back.getKind} '${back.getContent}'")

  val features = new FeatureSettings
  features.generateId()
  println(s"feature settings id: ${features.getId}")
  println(s"general settings: ${GeneralSettings()}")
}
