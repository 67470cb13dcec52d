package com.torrotro.deployit.engine.api;

/** Stand-in for the server's service registry: the in-memory repository and the as-code service over it. */
public final class ServiceHolder {
    private static final RepositoryService REPOSITORY = new RepositoryService();
    private static XLDAsCodeService xldAsCodeService = new YamlAsCodeService(REPOSITORY);

    private ServiceHolder() {
    }

    public static RepositoryService getRepositoryService() {
        return REPOSITORY;
    }

    public static XLDAsCodeService getXLDAsCodeService() {
        return xldAsCodeService;
    }

    /** The host registers its service here; null when none runs in this process. */
    public static void setXLDAsCodeService(XLDAsCodeService service) {
        xldAsCodeService = service;
    }
}
