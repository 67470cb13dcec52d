/*
 * Same record as CiMetrics, plus the list of plugin names tied to the item.
 */
package ai.digital.deploy.metrics.model

import org.joda.time.DateTime

case class CiPluginMetrics(id : Int, name : String, ciType : String, path : String, plugins : List[String],
                           createdBy : String, createdAt : DateTime, modifiedBy : String, modifiedAt: DateTime){
  /**
   * Takes createdBy before plugins but passes plugins first to the constructor, matching the field
   * order.
   */
  def apply( ciId : Int, name : String, ciType:String,path : String,
             createdBy : String, plugins : List[String],createdAt : DateTime,modifiedBy : String,
             modifiedAt: DateTime) = new CiPluginMetrics(ciId,name,ciType,path,plugins,createdBy,createdAt,modifiedBy,modifiedAt)
}
