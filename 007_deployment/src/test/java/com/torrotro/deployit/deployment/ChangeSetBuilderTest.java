/*
 * Tests ChangeSetBuilder.determineChanges, which turns a delta specification into a ChangeSet of
 * CIs to create, update, create-or-update and delete, and also tests MultiDeltaSpecification,
 * which puts dependency specifications ahead of the main one. Each test builds deployeds with the
 * server and resource helpers, using the SERVER and RESOURCE types from Specs. It wraps them in
 * deltas and a specification and then compares the builder's lists with the expected ones.
 * Embedded deployeds live in a server's "resources" set, so the builder reaches them only through
 * the deployed that holds them.
 */
package com.torrotro.deployit.deployment;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.deployment.planner.MultiDeltaSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.udm.BaseDeployedContainer;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;
import com.torrotro.deployit.plugin.api.udm.base.BaseEmbeddedDeployed;
import com.torrotro.deployit.repository.ChangeSet;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static com.torrotro.deployit.deployment.Specs.*;
import static com.torrotro.deployit.plugin.api.deployment.specification.Operation.*;
import static org.junit.jupiter.api.Assertions.*;

class ChangeSetBuilderTest {

    /**
     * The embeddeds go into the "resources" set property. Set.of throws if two arguments are equal
     * or one is null, so each call must pass distinct resources. With no arguments the set is
     * empty, as for config and old.
     */
    private static BaseDeployed<?, ?> server(String id, Object... resources) {
        BaseDeployed<?, ?> server = new BaseDeployed<>(id, SERVER);
        server.setProperty("resources", Set.of(resources));
        return server;
    }

    private static BaseEmbeddedDeployed<?, ?> resource(String id) {
        // RESOURCE is registered in Specs with EmbeddedDeployed as its supertype, so these objects
        // count as embedded deployeds.
        return new BaseEmbeddedDeployed<>(id, RESOURCE);
    }

    @Test
    void changeSetCreatesUpdatesAndDeletesTheDeployedsAndTheirEmbeddeds() {
        BaseEmbeddedDeployed<?, ?> webPool = resource("Infra/web/pool");
        // keptBefore and keptAfter share one id, so across the MODIFY delta they pair up as one
        // embedded, and keptAfter is expected among the updates. removed exists only on the before
        // side and is expected among the deletes. added exists only on the after side and is
        // expected among the create-or-update CIs.
        BaseEmbeddedDeployed<?, ?> keptBefore = resource("Infra/app/kept");
        BaseEmbeddedDeployed<?, ?> removed = resource("Infra/app/removed");
        BaseEmbeddedDeployed<?, ?> keptAfter = resource("Infra/app/kept");
        BaseEmbeddedDeployed<?, ?> added = resource("Infra/app/added");
        BaseDeployed<?, ?> web = server("Infra/web", webPool);
        BaseDeployed<?, ?> appBefore = server("Infra/app", keptBefore, removed);
        BaseDeployed<?, ?> appAfter = server("Infra/app", keptAfter, added);
        BaseDeployed<?, ?> config = server("Infra/config");
        BaseDeployed<?, ?> old = server("Infra/old");
        // The container is destroyed just like old, yet the expected delete list holds only
        // removed and old. The test therefore pins that a destroyed BaseDeployedContainer is left
        // out of the deletes.
        BaseDeployedContainer<?, ?> container = new BaseDeployedContainer<>("Infra/container", SERVER);
        DeployedApplication current = new DeployedApplication("Env/shop");
        DeployedApplication previous = new DeployedApplication("Env/shop");

        ChangeSet changeSet = ChangeSetBuilder.determineChanges(spec(MODIFY, current, previous,
                delta(CREATE, null, web), delta(MODIFY, appBefore, appAfter), delta(NOOP, config, config),
                delta(DESTROY, old, null), delta(DESTROY, container, null)));

        assertEquals(List.of(web), changeSet.getCreateCis());
        // The expected order follows the deltas: the current application first, then appAfter with
        // its kept embedded right after it, then the NOOP deployed config.
        assertEquals(List.of(current, appAfter, keptAfter, config), changeSet.getUpdateCis());
        // The test compares this list as a set, so its order is not pinned.
        assertEquals(Set.of(webPool, added), Set.copyOf(changeSet.getCreateOrUpdateCis()));
        assertEquals(List.of(removed, old), changeSet.getDeleteCis());
        // The application ends up holding the after side of every delta that is not a DESTROY:
        // web, appAfter and config. old and container are absent.
        assertEquals(Set.of(web, appAfter, config), current.getDeployeds());
        assertFalse(changeSet.isForceRedeploy());
    }

    @Test
    void forceRedeployDeletesAndCreatesTheApplicationAndCreatesEmbeddedsOutright() {
        BaseEmbeddedDeployed<?, ?> pool = resource("Infra/web/pool");
        BaseDeployed<?, ?> web = server("Infra/web", pool);
        DeployedApplication current = new DeployedApplication("Env/shop");
        // With the force flag set on the current application, the test expects the application
        // itself to be deleted and then created again. The embedded pool is expected in the
        // creates, right after web, instead of in create-or-update.
        current.setForceRedeploy(true);

        ChangeSet changeSet = ChangeSetBuilder.determineChanges(spec(MODIFY, current, new DeployedApplication("Env/shop"), delta(CREATE, null, web)));

        assertTrue(changeSet.isForceRedeploy());
        assertEquals(List.of(current), changeSet.getDeleteCis());
        assertEquals(List.of(current, web, pool), changeSet.getCreateCis());
        assertTrue(changeSet.getUpdateCis().isEmpty());
        assertTrue(changeSet.getCreateOrUpdateCis().isEmpty());
    }

    @Test
    void onRollbackTheForceFlagIsTakenFromThePreviousApplicationOnlyWhenItIsSet() {
        DeployedApplication forced = new DeployedApplication("Env/shop");
        forced.setForceRedeploy(true);
        DeployedApplication plain = new DeployedApplication("Env/shop");

        // Case by case: on rollback with a forced previous application the result is true. The
        // same pair without rollback gives false, because the current application is plain. A
        // forced current application gives true on rollback even when the previous one is plain.
        assertTrue(ChangeSetBuilder.determineChanges(new Spec(NOOP, plain, forced, List.of(), true)).isForceRedeploy());
        assertFalse(ChangeSetBuilder.determineChanges(new Spec(NOOP, plain, forced, List.of(), false)).isForceRedeploy());
        assertTrue(ChangeSetBuilder.determineChanges(new Spec(NOOP, forced, plain, List.of(), true)).isForceRedeploy());
    }

    @Test
    void moreThanTwoEmbeddedsOfOneNameAreRefused() {
        // Counting both sides of the MODIFY delta, three embeddeds end in the name "a", two of
        // them with the same id. The builder is expected to refuse this with
        // IllegalStateException, even though no previous application is given.
        BaseDeployed<?, ?> before = server("Infra/app", resource("Infra/app/a"), resource("Other/a"));
        BaseDeployed<?, ?> after = server("Infra/app", resource("Infra/app/a"));

        assertThrows(IllegalStateException.class, () -> ChangeSetBuilder.determineChanges(
                spec(MODIFY, new DeployedApplication("Env/shop"), null, delta(MODIFY, before, after))));
    }

    @Test
    void multiDeltaSpecificationPutsDependenciesFirstAndBuildsOneChangeSet() {
        DeployedApplication db = new DeployedApplication("Env/db");
        DeployedApplication cache = new DeployedApplication("Env/cache");
        DeployedApplication shop = new DeployedApplication("Env/shop");
        shop.setOrchestrator(List.of("sequential-by-dependency"));
        // A CREATE specification carries its application as current. The DESTROY specification
        // below carries cache only as previous.
        DeltaSpecification dbSpec = spec(CREATE, db, null);
        DeltaSpecification cacheUndeploy = spec(DESTROY, null, cache);
        DeltaSpecification main = spec(MODIFY, shop, shop, delta(CREATE, null, server("Infra/web")));

        // The second argument is a list of dependency groups, and each inner list is one group.
        MultiDeltaSpecification multi = MultiDeltaSpecification.withDependencies(main, List.of(List.of(dbSpec, cacheUndeploy)));

        assertEquals(List.of(List.of(dbSpec, cacheUndeploy), List.of(main)), multi.getAllGroupedDeltaSpecifications());
        // Each specification gives one application, in group order. The DESTROY specification
        // gives its previous application, cache.
        assertEquals(List.of(db, cache, shop), multi.getAllDeployedApplications());
        // Only main has a delta, so the combined list holds exactly one.
        assertEquals(1, multi.getAllDeltas().size());
        assertEquals(List.of("sequential-by-dependency"), multi.getOrchestrators());
        // forRollback with an empty list of specifications is refused.
        assertThrows(Checks.IncorrectArgumentException.class, () -> MultiDeltaSpecification.forRollback(List.of(), shop));

        ChangeSet changeSet = ChangeSetBuilder.determineChanges(MultiDeltaSpecification.withDependencies(main, List.of(List.of(dbSpec))));
        // The dependency's application db is created before the deployed from main's single delta,
        // and main's own application shop lands in the updates.
        assertEquals(List.of(db, main.getDeltas().get(0).getDeployed()), changeSet.getCreateCis());
        assertEquals(List.of(shop), changeSet.getUpdateCis());
    }
}
