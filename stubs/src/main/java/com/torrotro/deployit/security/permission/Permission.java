package com.torrotro.deployit.security.permission;

import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public final class Permission {
    private static final Map<String, Permission> DEFINED = new ConcurrentHashMap<>();

    private final String permissionName;
    private final PermissionHandler.Level level;
    private final ConfigurationItemRoot root;
    private final boolean inherited;

    private Permission(String permissionName, PermissionHandler.Level level, ConfigurationItemRoot root, boolean inherited) {
        this.permissionName = permissionName;
        this.level = level;
        this.root = root;
        this.inherited = inherited;
    }

    public static Permission definePermission(String name, PermissionHandler.Level level) {
        return definePermission(name, level, null, false);
    }

    public static Permission definePermission(String name, PermissionHandler.Level level, ConfigurationItemRoot root) {
        return definePermission(name, level, root, false);
    }

    public static Permission definePermission(String name, PermissionHandler.Level level, ConfigurationItemRoot root, boolean inherited) {
        Permission permission = new Permission(name, level, root, inherited);
        DEFINED.put(name, permission);
        return permission;
    }

    /** The permission defined under this name, or null. */
    public static Permission find(String name) {
        return DEFINED.get(name);
    }

    public String getPermissionName() {
        return permissionName;
    }

    public PermissionHandler.Level getLevel() {
        return level;
    }

    public ConfigurationItemRoot getRoot() {
        return root;
    }

    public boolean isInherited() {
        return inherited;
    }

    @Override
    public String toString() {
        return permissionName + " (" + level + (root == null ? "" : ", " + root) + ")";
    }
}
