/*
 * Answers placeholder lookups under /placeholder in XML or JSON. They return which placeholder
 * names and keys are defined across dictionaries and environments, and which resolved key/value
 * pairs apply to an environment, to a host, or to an environment's archived deployments. Every
 * query ends with Paging and a single Ordering, and most narrow their results through optional
 * key, value, id-pattern or name-pattern query strings. The query names differ from the Java
 * names: idPattern feeds environmentIdPattern in some methods and dictionaryIdPattern in
 * definedPlaceholdersByDictionary. The archived lookup takes the same filters as the environment
 * lookup plus a taskId.
 */
package com.torrotro.deployit.core.api;

import ai.digital.deploy.sql.model.DefinedPlaceholderReference;
import ai.digital.deploy.sql.model.DefinedPlaceholderView;
import ai.digital.deploy.sql.model.DictionaryWithValueView;
import ai.digital.deploy.sql.model.ResolvedPlaceholderView;

import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.xlplatform.documentation.PublicApi;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * No method declares its own media types, so these class-level types apply to all of them. Every
 * method is a GET with only path, query and bean parameters, so no request body is read. Any
 * String filter left out of the query string arrives as null. The environment, host and archived
 * lookups use an ID template with .+, so ids containing slashes bind whole. The three
 * resolved-placeholder lookups share the deployedName, dictionaryName and hostName filters, and
 * the host lookup still accepts hostName alongside its host id. Paging is assembled from request
 * parameters by BeanParam.
 */
@Path("/placeholder")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@PublicApi

public interface PlaceholderService {

    //get list of defined placeholders name across environments and dictionaries
    @GET
    @Path("defined/names")
    List<String> definedPlaceholdersNames(@QueryParam("namePattern") String namePattern,
                                          @BeanParam Paging paging,
                                          @QueryParam("order") Ordering order);

    //get list of defined placeholders (key pattern) and used in dictionaries
    @GET
    @Path("defined")
    List<DefinedPlaceholderView> definedPlaceholders(@QueryParam("key") String key,
                                                     @QueryParam("idPattern") String environmentIdPattern,
                                                     @QueryParam("namePattern") String environmentNamePattern,
                                                     @BeanParam Paging paging,
                                                     @QueryParam("order") Ordering order);

    //get list of defined placeholders (key pattern) and values related with deployeds from dictionaries
    @GET
    @Path("defined/by-dictionary")
    List<DictionaryWithValueView> definedPlaceholdersByDictionary(@QueryParam("key") String key,
                                                                  @QueryParam("value") String value,
                                                                  @QueryParam("idPattern") String dictionaryIdPattern,
                                                                  @QueryParam("namePattern") String dictionaryNamePattern,
                                                                  @BeanParam Paging paging,
                                                                  @QueryParam("order") Ordering order);

    //get list of defined placeholders (key pattern) and containers from environments
    @GET
    @Path("defined/by-environment")
    List<DefinedPlaceholderReference> definedPlaceholdersByEnvironment(@QueryParam("key") String key,
                                                                       @QueryParam("idPattern") String environmentIdPattern,
                                                                       @QueryParam("namePattern") String environmentNamePattern,
                                                                       @BeanParam Paging paging,
                                                                       @QueryParam("order") Ordering order);


    //get list of resolved placeholders (key/value) related with deployeds from dictionaries and are used in environments
    @GET
    @Path("environment/{ID:.+}")
    List<ResolvedPlaceholderView> findPlaceholdersForEnvironment(@PathParam("ID") String environmentId,
                                                                 @QueryParam("key") String key,
                                                                 @QueryParam("value") String value,
                                                                 @QueryParam("deployedName") String deployedName,
                                                                 @QueryParam("dictionaryName") String dictionaryName,
                                                                 @QueryParam("hostName") String hostName,
                                                                 @BeanParam Paging paging,
                                                                 @QueryParam("order") Ordering order);

    //get list of resolved placeholders (key/value) related with deployeds from dictionaries and are used in host
    @GET
    @Path("host/{ID:.+}")
    List<ResolvedPlaceholderView> findPlaceholdersForHost(@PathParam("ID") String hostId,
                                                          @QueryParam("key") String key,
                                                          @QueryParam("value") String value,
                                                          @QueryParam("deployedName") String deployedName,
                                                          @QueryParam("dictionaryName") String dictionaryName,
                                                          @QueryParam("hostName") String hostName,
                                                          @BeanParam Paging paging,
                                                          @QueryParam("order") Ordering order);

    //get list of archived resolved placeholders (key/value) related with deployeds from dictionaries and are used in environments
    @GET
    @Path("archived/environment/{ID:.+}")
    List<ResolvedPlaceholderView> findArchivedPlaceholdersForEnvironment(@PathParam("ID") String environmentId,
                                                                         @QueryParam("key") String key,
                                                                         @QueryParam("value") String value,
                                                                         @QueryParam("deployedName") String deployedName,
                                                                         @QueryParam("dictionaryName") String dictionaryName,
                                                                         @QueryParam("hostName") String hostName,
                                                                         @QueryParam("taskId") String taskId,
                                                                         @BeanParam Paging paging,
                                                                         @QueryParam("order") Ordering order);

}
