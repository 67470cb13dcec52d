/*
 * Administers workers under /workers. Workers can be shut down by name or by numeric id, removed
 * by id, and listed with paging and one ordering. A PATCH re-registers what the method calls ghost
 * tasks and returns a list of strings.
 */
package com.torrotro.deployit.core.api;

import ai.digital.deploy.sql.model.WorkerInfo;

import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Path("workers")
public interface WorkersService {

    // DELETE on the collection takes repeated worker query parameters, so one call can name
    // several workers.
    @DELETE
    void shutdownWorkers(@QueryParam("worker") List<String> workerName);

    // Shutdown by id is a PUT on a sub-resource, separate from the DELETE on the same id, which
    // removes the worker.
    @PUT
    @Path("{workerId}/shutdown")
    void shutdownWorker(@PathParam("workerId") Integer id);

    @DELETE
    @Path("{workerId}")
    void removeWorker(@PathParam("workerId") Integer id);

    @GET
    List<WorkerInfo> listWorkers(@BeanParam Paging paging, @QueryParam("order") Ordering order);

    @PATCH
    @Path("tasks/reregister")
    List<String> reregisterGhostTasks();
}
