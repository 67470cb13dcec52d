package com.torrotro.xlplatform.spring;

import com.torrotro.deployit.repository.ArtifactRepository;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Stand-in for the server's Spring context holder: made on first use, over an in-memory H2 database
 * holding the server's tables (xld-host-schema.sql) and every part schema found as classpath*:db/*.sql.
 */
public final class SpringContextHolder {
    private static GenericApplicationContext context;

    private SpringContextHolder() {
    }

    public static synchronized ApplicationContext getApplicationContext() {
        if (context == null) {
            try {
                EmbeddedDatabaseBuilder builder = new EmbeddedDatabaseBuilder().generateUniqueName(true)
                        .setType(EmbeddedDatabaseType.H2).addScript("classpath:xld-host-schema.sql");
                for (Resource schema : new PathMatchingResourcePatternResolver().getResources("classpath*:db/*.sql")) {
                    builder.addScript(schema.getURL().toString());
                }
                EmbeddedDatabase database = builder.build();
                GenericApplicationContext ctx = new GenericApplicationContext();
                ctx.registerBean(JdbcTemplate.class, () -> new JdbcTemplate(database));
                ctx.registerBean(PlatformTransactionManager.class, () -> new DataSourceTransactionManager(database));
                ctx.registerBean("artifactRepository", ArtifactRepository.class,
                        () -> new ArtifactRepository(ctx.getBean(JdbcTemplate.class)));
                ctx.refresh();
                context = ctx;
            } catch (java.io.IOException e) {
                throw new IllegalStateException("Cannot read the schemas", e);
            }
        }
        return context;
    }
}
