/*
 * Answers host-centred JSON queries: which deployed applications sit on a host, which environments
 * include it, and how many environments match. The count endpoint takes the same id and name
 * filter as the environment list, but no paging or ordering.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.DeploymentInfo;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.xlplatform.documentation.PublicApi;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("/host")
@Produces(MediaType.APPLICATION_JSON)
@PublicApi
public interface HostService {

    /**
     * The regex .+ in the ID template lets host ids containing slashes bind as one path parameter;
     * Paging is assembled from the request by BeanParam.
     */
    @GET
    @Path("deployed-applications/{ID:.+}")
    List<ConfigurationItemId> findDeployedApplications(@PathParam("ID") String hostId, @QueryParam("deployedAppName") String name, @BeanParam Paging paging, @QueryParam("order") Ordering order);

    /**
     * Here the host id comes before the environments segment, and .+ still lets a slash-separated
     * id match whole.
     */
    @GET
    @Path("{id:.+}/environments")
    List<DeploymentInfo> getEnvironmentsByHost(@PathParam("id") String id, @QueryParam("name") String name, @BeanParam Paging paging, @QueryParam("order") Ordering order);

    /**
     * Returns a boxed Integer rather than a list, filtered only by host id and environment name.
     */
    @GET
    @Path("{id:.+}/environments/count")
    Integer countEnvironmentsByHost(@PathParam("id") String id, @QueryParam("name") String name);

}
