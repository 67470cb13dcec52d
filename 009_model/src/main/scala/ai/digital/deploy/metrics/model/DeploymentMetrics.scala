/*
 * Record of one deployment task's type, path, plugins, owner, start time and status.
 */
package ai.digital.deploy.metrics.model

import org.joda.time.DateTime

case class DeploymentMetrics(taskId : String, ciType : String, path : String,  plugins: List[String], owner : String, taskType : String, startDate : DateTime,status : String){
  /**
   * Has no taskType parameter, so the result copies taskType from the instance it is called on.
   */
  def apply( taskId : String, ciType : String, path : String, plugins: List[String], owner : String, startDate : DateTime,status : String)
  = new DeploymentMetrics(taskId,ciType,path,plugins,owner, taskType, startDate,status)
}
