/*
 * Registers a server type whose virtualHosts property is a set of virtual host CIs, builds deltas
 * for an upgrade, and prints the create, update, createOrUpdate and delete lists that
 * ChangeSetBuilder derives. A second run wraps a forced redeploy in a MultiDeltaSpecification with
 * a database application as its dependency. A third run passes a previous server holding two hosts
 * whose ids both end in www, and expects the builder to refuse them with IllegalStateException.
 */
package examples.planning

import com.torrotro.deployit.deployment.ChangeSetBuilder
import com.torrotro.deployit.deployment.planner.MultiDeltaSpecification
import com.torrotro.deployit.plugin.api.deployment.specification.{Delta, DeltaSpecification, Operation}
import com.torrotro.deployit.plugin.api.deployment.specification.Operation._
import com.torrotro.deployit.plugin.api.reflect.{Descriptor, DescriptorRegistry, PropertyDescriptor, PropertyKind, Type}
import com.torrotro.deployit.plugin.api.udm.{BaseDeployedContainer, Deployed, DeployedApplication, EmbeddedDeployed}
import com.torrotro.deployit.plugin.api.udm.base.{BaseDeployed, BaseEmbeddedDeployed}
import com.torrotro.deployit.repository.ChangeSet

import java.util.{Arrays, Collections, List => JList}
import scala.jdk.CollectionConverters._

/** The host's part: turns the deltas of a deployment into the change set it writes to the repository. */
object ChangeSetExample extends App {
  val server = Type.valueOf("www.ApacheServer")
  val vhost = Type.valueOf("www.VirtualHost")
  // Both types get the virtualHosts descriptor; the virtual host type is registered with
  // EmbeddedDeployed as its one supertype, and the server type with none.
  for ((t, supers) <- Seq(server -> Collections.emptyList[Type](), vhost -> Collections.singletonList(Type.valueOf(classOf[EmbeddedDeployed[_, _]])))) {
    val d = new Descriptor(t, supers, null, null, false)
    d.getPropertyDescriptors.add(new PropertyDescriptor(t, "virtualHosts", PropertyKind.SET_OF_CI, vhost, true))
    DescriptorRegistry.register(d)
  }

  /**
   * Builds a server deployed whose hosts are kept in an insertion-ordered set.
   */
  def deployed(id: String, hosts: AnyRef*): BaseDeployed[_, _] = {
    val d = new BaseDeployed[AnyRef, AnyRef](id, server)
    d.setProperty("virtualHosts", new java.util.LinkedHashSet[AnyRef](hosts.asJava))
    d
  }
  def host(id: String) = new BaseEmbeddedDeployed[AnyRef, AnyRef](id, vhost)
  /**
   * An anonymous Delta that returns fixed values; previous is null for CREATE and current is null
   * for DESTROY.
   */
  def delta(op: Operation, previous: Deployed[_, _], current: Deployed[_, _]): Delta = new Delta {
    def getOperation = op
    def getPrevious = previous
    def getDeployed = current
  }
  /**
   * An anonymous DeltaSpecification over the given deltas, in their order, that is never a
   * rollback.
   */
  def spec(op: Operation, current: DeployedApplication, previous: DeployedApplication, deltas: Delta*): DeltaSpecification = new DeltaSpecification {
    def getOperation = op
    def getDeployedApplication = current
    def getPreviousDeployedApplication = previous
    def getDeltas: JList[Delta] = Arrays.asList(deltas: _*)
    def isRollback = false
  }
  def show(title: String, cs: ChangeSet): Unit = {
    println(title + (if (cs.isForceRedeploy) " (force redeploy)" else ""))
    println("  create:         " + cs.getCreateCis)
    println("  update:         " + cs.getUpdateCis)
    println("  createOrUpdate: " + cs.getCreateOrUpdateCis)
    println("  delete:         " + cs.getDeleteCis)
  }

  /**
   * before and after share the server id and the www host, while old leaves and api arrives, so
   * this modify touches embedded hosts in both directions.
   */
  val before = deployed("Infra/web1/shop", host("Infra/web1/shop/www"), host("Infra/web1/shop/old"))
  val after = deployed("Infra/web1/shop", host("Infra/web1/shop/www"), host("Infra/web1/shop/api"))
  val current = new DeployedApplication("Environments/prod/shop")
  val previous = new DeployedApplication("Environments/prod/shop")
  /**
   * One delta per operation, plus a DESTROY of a BaseDeployedContainer, so each case reaches the
   * builder in a single specification.
   */
  val upgrade = spec(MODIFY, current, previous,
    delta(CREATE, null, deployed("Infra/web2/shop", host("Infra/web2/shop/www"))),
    delta(MODIFY, before, after),
    delta(NOOP, deployed("Infra/web3/static"), deployed("Infra/web3/static")),
    delta(DESTROY, deployed("Infra/web4/shop"), null),
    delta(DESTROY, new BaseDeployedContainer[AnyRef, AnyRef]("Infra/web5/tomcat", server), null))
  show("Upgrade of shop 1.0 -> 2.0:", ChangeSetBuilder.determineChanges(upgrade))
  // Read after determineChanges, so the output shows the application's deployeds as the builder
  // left them.
  println("  shop now holds: " + current.getDeployeds)

  val db = new DeployedApplication("Environments/prod/db")
  val forced = new DeployedApplication("Environments/prod/shop")
  // Only this application is flagged; show reports the flag through isForceRedeploy on the
  // resulting change set.
  forced.setForceRedeploy(true)
  /**
   * The nested list gives one dependency group holding the db creation; the next line prints each
   * group's application ids in the order getAllGroupedDeltaSpecifications returns them.
   */
  val multi = MultiDeltaSpecification.withDependencies(
    spec(MODIFY, forced, previous, delta(CREATE, null, deployed("Infra/web1/shop", host("Infra/web1/shop/www")))),
    Collections.singletonList(Collections.singletonList(spec(CREATE, db, null))))
  println("Groups in order: " + multi.getAllGroupedDeltaSpecifications.asScala.map(_.asScala.map(_.getDeployedApplication.getId).mkString("[", ", ", "]")).mkString(", "))
  show("Forced redeploy of shop with its database first:", ChangeSetBuilder.determineChanges(multi))

  // The previous server holds Infra/web1/shop/www and Infra/web1/other/www, which have different
  // parents but the same last segment.
  try ChangeSetBuilder.determineChanges(spec(MODIFY, new DeployedApplication("Environments/prod/shop"), previous,
    delta(MODIFY, deployed("Infra/web1/shop", host("Infra/web1/shop/www"), host("Infra/web1/other/www")), after)))
  catch { case e: IllegalStateException => println("Two virtual hosts named alike refused: " + e.getMessage) }
}
