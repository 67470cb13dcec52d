/*
 * Serves server configuration properties as a string-to-string map in XML or JSON at GET
 * /internal/configuration/xld/properties.
 */
package com.torrotro.deployit.core.api;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/internal/configuration/xld")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public interface XlDeployConfigurationService {

    @GET
    @Path("properties")
    Map<String, String> getProperties ();
}
