/*
 * Summary of one folder: counts of items, users, plugins and subfolders, with each item's record.
 */
package ai.digital.deploy.metrics.model

case class DefaultCiMetrics(folderPath : String, numberOfCis : Int, numberOfUsers : Int, numberOfPlugins : Int,
                            numberOfSubFolders : Int, listOfCiMetrics : List[CiMetrics] ){
  /**
   * Prints each field in brackets; the list renders through List's own toString.
   */
  override def toString(): String = s"FolderPath [$folderPath] NumberOfCis [$numberOfCis] numberOfUsers [$numberOfUsers] " +
    s"numberOfPlugins [$numberOfPlugins] numberOfSubFolders [$numberOfSubFolders] " +
    s"listOfCiMetrics[$listOfCiMetrics] "
}
