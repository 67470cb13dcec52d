/*
 * Declares the read-only JSON endpoint under /application-status that lists the package states of
 * deployed applications, filtered by application name and path.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.engine.api.dto.ApplicationDeploymentPackageState;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.xlplatform.documentation.PublicApi;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("/application-status")
@PublicApi
@Produces(MediaType.APPLICATION_JSON)
public interface ApplicationStatusService {

    /**
     * Served at GET deployed-applications; exactPath is false when the query omits it, and order
     * is converted from its query string into an Ordering.
     */
    @GET
    @Path("deployed-applications")
    List<ApplicationDeploymentPackageState> getDeployedApplications(@QueryParam("deployedAppName") String name, @QueryParam("path") String path,
                                                                    @QueryParam("exactPath") boolean exactPath, @QueryParam("order") Ordering order);
}
