/*
 * Manages stored credentials per user under user/credentials: it lists them all, fetches the
 * default, adds and updates, and every operation is addressed by the username in the path. Add and
 * update return an IdDto carrying a Long id.
 */
package com.torrotro.deployit.core.api;

import ai.digital.deploy.sql.model.AddUserCredentials;
import ai.digital.deploy.sql.model.IdDto;
import ai.digital.deploy.sql.model.UpdateUserCredentials;
import ai.digital.deploy.sql.model.UserCredentialsView;

import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.web.bind.annotation.RequestBody;

/**
 * The creds arguments carry no JAX-RS parameter annotation, so JAX-RS reads them from the request
 * body; the Spring RequestBody mark is not a JAX-RS annotation.
 */
@Path("user/credentials")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public interface XldUserCredentialsService {

    @GET
    @Path("{username}")
    Set<UserCredentialsView> listUserCredentials(@PathParam("username") String username);

    @GET
    @Path("{username}/default")
    UserCredentialsView getDefaultUserCredentials(@PathParam("username") String username);

    @POST
    @Path("{username}")
    IdDto<Long> saveUserCredentials(@PathParam("username") String username,
                                    @RequestBody AddUserCredentials creds);

    @PUT
    @Path("{username}")
    IdDto<Long> updateUserCredentials(@PathParam("username") String username,
                                      @RequestBody UpdateUserCredentials creds);
}
