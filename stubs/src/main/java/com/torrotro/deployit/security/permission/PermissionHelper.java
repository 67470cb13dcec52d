package com.torrotro.deployit.security.permission;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/** Stand-in for the deployment server's API, which is not rebuilt: the admin is the Spring Security user "admin" or one with ROLE_ADMIN. */
public final class PermissionHelper {
    private PermissionHelper() {
    }

    public static boolean isCurrentUserAdmin() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        return auth != null && auth.isAuthenticated() && ("admin".equals(auth.getName())
                || auth.getAuthorities().stream().anyMatch(a -> "ROLE_ADMIN".equals(a.getAuthority())));
    }
}
