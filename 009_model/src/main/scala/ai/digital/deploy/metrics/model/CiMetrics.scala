/*
 * Immutable record of a configuration item's identity, path, and creation and modification audit
 * fields.
 */
package ai.digital.deploy.metrics.model

import org.joda.time.DateTime

case class CiMetrics(id : Int, name : String, ciType : String, path : String,
                     createdBy : String,createdAt : DateTime, modifiedBy : String, modifiedAt: DateTime){
  /**
   * Called on an existing instance, yet builds its result only from the arguments.
   */
  def apply( ciId : Int, name : String, ciType:String,path : String,
             createdBy : String, createdAt : DateTime,modifiedBy : String,
             modifiedAt: DateTime) = new CiMetrics(ciId,name,ciType,path,createdBy,createdAt,modifiedBy,modifiedAt)
}
