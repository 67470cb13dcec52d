/*
 * Exposes GET /auth, which returns login metadata as JSON; the media type is declared on the
 * method because the interface declares none.
 */
package com.torrotro.deployit.core.api;

import ai.digital.deploy.sql.model.LoginMetadata;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/auth")
public interface AuthenticationService {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    LoginMetadata getLoginMetadata();
}
