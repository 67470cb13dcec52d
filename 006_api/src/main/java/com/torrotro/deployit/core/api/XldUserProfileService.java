/*
 * Reads and writes one user's profile at user/profiles/{username}; the PUT takes an AddUserProfile
 * body and returns nothing.
 */
package com.torrotro.deployit.core.api;

import ai.digital.deploy.sql.model.AddUserProfile;
import ai.digital.deploy.sql.model.UserProfileView;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.springframework.web.bind.annotation.RequestBody;

@Path("user/profiles")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public interface XldUserProfileService {

    // credentials defaults to true, so includeCredentials is true unless the caller passes
    // credentials=false.
    @GET
    @Path("{username}")
    UserProfileView getUserProfile(@PathParam("username") String username, @QueryParam("credentials") @DefaultValue("true") Boolean includeCredentials);

    @PUT
    @Path("{username}")
    void createOrUpdateUserProfile(@PathParam("username") String username, @RequestBody AddUserProfile userProfile);
}
