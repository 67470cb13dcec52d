/*
 * Exports an application's deployment package as XML text via GET /export/deploymentpackage.
 */
package com.torrotro.deployit.core.api;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/export")
@Produces(MediaType.APPLICATION_XML)
public interface PackageExportProxy {

    /**
     * The reluctant template .*? lets the id contain slashes and also accepts an empty id.
     */
    @GET
    @Path("/deploymentpackage/{id:.*?}")
    String exportDar(@PathParam("id") String appId);
}
