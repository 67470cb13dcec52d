/*
 * Holds a folder path's deployment, user and plugin counts plus its per-deployment metrics, and
 * renders them as labelled text.
 */
package ai.digital.deploy.metrics.model

/**
 * numberOfDeployments is stored as passed, not derived from the list.
 */
case class DefaultDeploymentMetrics (folderPath : String, numberOfDeployments : Int, numberOfUsers : Int,
                                     numberOfPlugins : Int, listOfDeploymentMetrics : List[DeploymentMetrics]) {

  /**
   * Each value sits in brackets after its label, and the list prints with List's default format,
   * for example listOfDeploymentMetrics [List()] when empty.
   */
  override def toString(): String = s"FolderPath [$folderPath] numberOfDeployments [$numberOfDeployments] numberOfUsers " +
    s"[$numberOfUsers] numberOfPlugins [$numberOfPlugins] listOfDeploymentMetrics [$listOfDeploymentMetrics]"

}
