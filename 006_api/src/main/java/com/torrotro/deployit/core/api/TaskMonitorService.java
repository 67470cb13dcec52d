/*
 * Returns deployment tasks and control tasks as streams of TaskWithBlock. Both filter by date
 * range, states, users, task id, fetch mode, task set, worker, paging and ordering. Both are POST
 * so that the request body can carry an environment list: deployment tasks take
 * ConfigurationItemId values, while control tasks take plain String ids. Only deployment tasks
 * accept types and onlySuccessful, and only control tasks accept taskName.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.engine.api.execution.FetchMode;
import com.torrotro.deployit.engine.api.execution.TaskSet;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.xlplatform.documentation.PublicApi;

import java.util.List;
import java.util.stream.Stream;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Repeated query parameters such as states=A&states=B collect into the List arguments, and order
 * may repeat to give several Ordering entries. onlySuccessful is false when absent. fetchMode and
 * taskSet are converted from their query strings into FetchMode and TaskSet and arrive as null
 * when omitted. Paging is gathered from request parameters by BeanParam. The last argument of each
 * method has no annotation, so it is the request body.
 */
@Path("/taskmonitor")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@PublicApi
public interface TaskMonitorService {
    // retrieve deployment tasks; limited to those belonging to given environments
    @POST
    @Path("deployment")
    Stream<TaskWithBlock> getDeploymentTasks(@QueryParam("begin") Date begin,
                                                    @QueryParam("end") Date end,
                                                    @QueryParam("states") List<String> states, // multiple state strings
                                                    @QueryParam("users") List<String> users, // multiple user names
                                                    @QueryParam("types") List<String> types, // multiple types
                                                    @QueryParam("taskId") String taskId,
                                                    @QueryParam("fetchMode") FetchMode fetchMode,
                                                    @QueryParam("taskSet") TaskSet taskSet,
                                                    @QueryParam("onlySuccessful") boolean onlySuccessful,
                                                    @BeanParam Paging paging,
                                                    @QueryParam("order") List<Ordering> order,
                                                    @QueryParam("worker") String worker,
                                                    List<ConfigurationItemId> environments); // request body

    // retrieve control tasks
    @POST
    @Path("control")
    Stream<TaskWithBlock> getControlTasks(@QueryParam("begin") Date begin,
                                                 @QueryParam("end") Date end,
                                                 @QueryParam("states") List<String> states, // multiple state names
                                                 @QueryParam("users") List<String> users, // multiple userNames
                                                 @QueryParam("taskName") String taskName,
                                                 @QueryParam("taskId") String taskId,
                                                 @QueryParam("fetchMode") FetchMode fetchMode,
                                                 @QueryParam("taskSet") TaskSet taskSet,
                                                 @BeanParam Paging paging,
                                                 @QueryParam("order") List<Ordering> order,
                                                 @QueryParam("worker") String worker,
                                                 List<String> environments); // request body

}
