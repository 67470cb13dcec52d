/*
 * Reads and replaces banner information under /banner, in XML or JSON depending on the request.
 */
package com.torrotro.deployit.core.api;

import ai.digital.deploy.sql.model.BannerInfo;

import com.torrotro.xlplatform.documentation.PublicApi;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("/banner")
@PublicApi
public interface BannerService {

    /**
     * The kind query string is converted into a BannerKind that selects which banner is returned.
     */
    @GET
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    BannerInfo getBannerInfo(@QueryParam("kind") BannerInfo.BannerKind bannerKind);

    /**
     * The banner argument has no parameter annotation, so it is read from the request body.
     */
    @PUT
    @Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    void updateBannerInfo(BannerInfo banner);
}
