/*
 * Keeps CIs in a TreeMap keyed by id, so queries list them in id order; create also merges a row
 * for "/"+id into XLD_CIS through the Spring context's JdbcTemplate, and every method locks the
 * instance.
 */
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlplatform.spring.SpringContextHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;

/** Stand-in for the server's CI repository: kept in memory; a created CI also gets its XLD_CIS row (kept when another repository over the same database made it). */
public class RepositoryService {
    private final Map<String, ConfigurationItem> items = new TreeMap<>();

    public synchronized ConfigurationItem read(String id) {
        ConfigurationItem ci = items.get(id);
        if (ci == null) {
            throw new IllegalArgumentException("Repository entity " + id + " not found");
        }
        return ci;
    }

    public synchronized boolean exists(String id) {
        return items.containsKey(id);
    }

    public synchronized void create(ConfigurationItem ci) {
        if (items.containsKey(ci.getId())) {
            throw new IllegalArgumentException("Repository entity " + ci.getId() + " already exists");
        }
        SpringContextHolder.getApplicationContext().getBean(JdbcTemplate.class)
                .update("MERGE INTO \"XLD_CIS\" (\"path\") KEY (\"path\") VALUES (?)", "/" + ci.getId());
        items.put(ci.getId(), ci);
    }

    public synchronized void update(ConfigurationItem ci) {
        read(ci.getId());
        items.put(ci.getId(), ci);
    }

    /** The direct children of {@code parent} (of {@code type} when given), page by page; resultsPerPage 0 means all. */
    public synchronized List<ConfigurationItemId> query(Type type, String parent, String ancestor, String namePattern,
            Date lastModifiedBefore, Date lastModifiedAfter, long page, long resultsPerPage) {
        List<ConfigurationItemId> found = new ArrayList<>();
        for (ConfigurationItem ci : items.values()) {
            String id = ci.getId();
            boolean child = parent == null || (id.startsWith(parent + "/") && id.indexOf('/', parent.length() + 1) < 0);
            if (child && (type == null || type.equals(ci.getType()))) {
                found.add(new ConfigurationItemId(id));
            }
        }
        return resultsPerPage <= 0 ? found
                : found.stream().skip(page * resultsPerPage).limit(resultsPerPage).collect(Collectors.toList());
    }
}
