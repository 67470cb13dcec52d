/*
 * Internal report endpoints under /internal/reports, in XML or JSON. Most report queries have a
 * twin under download/ that takes the same filters without paging or ordering and returns a String
 * instead of a Report or a stream of lines. POST endpoints carry the environment ids to filter by
 * in the request body, while GET endpoints take only query parameters. Task detail endpoints
 * return a task with its steps, its blocks, or a single block.
 */
package com.torrotro.deployit.core.api;

import ai.digital.deploy.sql.model.Report;
import ai.digital.deploy.sql.model.ReportLine;

import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.engine.api.execution.StepBlockState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

import java.util.List;
import java.util.stream.Stream;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.xml.bind.annotation.XmlElementWrapper;

@Path("/internal/reports")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public interface InternalReportProxy {

    // Deployments report for the environment named by parent at the given date; the query string
    // is converted into the Date type.
    @GET
    @Path("deployments")
    Report deploymentsForEnvironment(@QueryParam("parent") String parent, @QueryParam("date") Date date);

    // Takes the same parent and date as deploymentsForEnvironment, but returns a String rather
    // than a Report.
    @GET
    @Path("download/deployments")
    String downloadDeploymentsForEnvironment(@QueryParam("parent") String parent, @QueryParam("date") Date date);

    // Marked deprecated; it returns TaskWithSteps, whereas taskblock returns a TaskWithBlock for
    // the same task id.
    @Deprecated
    @GET
    @Path("task/{taskid}")
    TaskWithSteps getTask(@PathParam("taskid") String taskId);

    @GET
    @Path("taskblock/{taskid}")
    TaskWithBlock getTaskWithBlock(@PathParam("taskid") String taskId);

    // Shares the task id and the TaskWithBlock return type of getTaskWithBlock, but is served at
    // its own taskblocksteps path.
    @GET
    @Path("taskblocksteps/{taskid}")
    TaskWithBlock getTaskWithBlockAndSteps(@PathParam("taskid") String taskId);

    // Addresses one block of a task by both the task id and the block id.
    @GET
    @Path("taskblock/{taskid}/block/{blockid}")
    StepBlockState getStepBlock(@PathParam("taskid") String taskId, @PathParam("blockid") String blockId);

    // POST because the environment ids travel in the unannotated last argument, which is the
    // request body. The users, states and order parameters may repeat in the query string and
    // arrive as lists. onlySuccessful is false when absent. The wrapper annotation names report as
    // the XML element around the streamed lines.
    @POST
    @Path("tasks")
    @XmlElementWrapper(name = "report")
    Stream<ReportLine> getTaskReport(@QueryParam("begin") Date begin,
                                            @QueryParam("end") Date end,
                                            @BeanParam Paging paging,
                                            @QueryParam("order") List<Ordering> ordering,
                                            @QueryParam("filterType") String filterType,
                                            @QueryParam("users") List<String> users,
                                            @QueryParam("states") List<String> states,
                                            @QueryParam("taskId") String taskId,
                                            @QueryParam("onlySuccessful") boolean onlySuccessful,
                                            @QueryParam("worker") String worker,
                                            List<ConfigurationItemId> environments);

    // Download form of getTaskReport: it takes the same filters and environment body, but has no
    // paging or ordering parameters.
    @POST
    @Path("download/tasks")
    String downloadTaskReport(@QueryParam("begin") Date begin,
                                      @QueryParam("end") Date end,
                                      @QueryParam("filterType") String filterType,
                                      @QueryParam("users") List<String> users,
                                      @QueryParam("states") List<String> states,
                                      @QueryParam("taskId") String taskId,
                                      @QueryParam("onlySuccessful") boolean onlySuccessful,
                                      @QueryParam("worker") String worker,
                                      List<ConfigurationItemId> environments);

    // Breaks down deployments by state for the begin–end range, limited by filterType and by the
    // environment ids in the body.
    @POST
    @Path("deploymentsstatebreakdown")
    Report deploymentsStateBreakdown(@QueryParam("filterType") String filterType, @QueryParam("begin") Date begin, @QueryParam("end") Date end, List<ConfigurationItemId> environments);

    // Download twin of deploymentsStateBreakdown with identical parameters.
    @POST
    @Path("download/deploymentsstatebreakdown")
    String downloadDeploymentsStateBreakdown(@QueryParam("filterType") String filterType, @QueryParam("begin") Date begin, @QueryParam("end") Date end, List<ConfigurationItemId> environments);

    // Begin and end come before filterType here, unlike in the download twin; only Java callers
    // see this, since REST binds by parameter name.
    @POST
    @Path("deploymentskeyindicator")
    Report deploymentsKeyIndicator(@QueryParam("begin") Date begin, @QueryParam("end") Date end, @QueryParam("filterType") String filterType, List<ConfigurationItemId> environments);

    @POST
    @Path("download/deploymentskeyindicator")
    String downloadDeploymentsKeyIndicator(@QueryParam("filterType") String filterType, @QueryParam("begin") Date begin, @QueryParam("end") Date end, List<ConfigurationItemId> environments);

    // GET with no body, so control task lines are filtered only by date range, paging and any
    // repeated order parameters.
    @GET
    @Path("controltasks")
    @XmlElementWrapper(name = "report")
    Stream<ReportLine> getControlTasksReport(
            @QueryParam("begin") Date begin,
            @QueryParam("end") Date end,
            @BeanParam Paging paging,
            @QueryParam("order") List<Ordering> ordering
    );

    // Download form of the control tasks report, filtered only by begin and end.
    @GET
    @Path("download/controltasks")
    String downloadControlTasksReport(
            @QueryParam("begin") Date begin,
            @QueryParam("end") Date end
    );

    // Takes the same inputs as deploymentsKeyIndicator but is served at its own path, with a
    // download twin below.
    @POST
    @Path("deploymentskeyindicatoraggregatedbyfiltertype")
    Report deploymentsKeyIndicatorAggregatedByFilterType(@QueryParam("filterType") String filterType, @QueryParam("begin") Date begin, @QueryParam("end") Date end, List<ConfigurationItemId> environments);

    @POST
    @Path("download/deploymentskeyindicatoraggregatedbyfiltertype")
    String downloadDeploymentsKeyIndicatorAggregatedByFilterType(@QueryParam("filterType") String filterType, @QueryParam("begin") Date begin, @QueryParam("end") Date end, List<ConfigurationItemId> environments);

    // widgetType chooses the dashboard widget; there is no environment filter and no download
    // twin.
    @GET
    @Path("widgetdata")
    Report getDashboardWidgetReport(@QueryParam("widgetType") String widgetType, @QueryParam("begin") Date begin, @QueryParam("end") Date end);

    // Takes no parameters and returns environment ids.
    @GET
    @Path("environments")
    List<ConfigurationItemId> listEnvironments();

    // This dashboard report is offered only as a downloadable String for a begin–end range.
    @GET
    @Path("download/deploymentsDashboard")
    String generateDeploymentsDashboardReport(@QueryParam("begin") Date begin,
                                              @QueryParam("end") Date end);
}
