/*
 * Starts a RestServer over a new BannerResource before each test and closes client and server
 * after it; calls go through a BannerService proxy or raw JSON requests.
 */
package com.torrotro.deployit.rest;

import ai.digital.deploy.sql.model.BannerInfo;
import ai.digital.deploy.sql.model.BannerInfo.BannerKind;

import com.torrotro.deployit.core.api.BannerService;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BannerServiceTest {

    private RestServer server;
    private Client client;

    @BeforeEach
    void start() throws Exception {
        server = new RestServer(new BannerResource());
        // the contract lists XML first; BannerInfo's XML annotations are jakarta, so a javax client speaks JSON
        client = ClientBuilder.newClient().register((ClientRequestFilter) request -> {
            request.getHeaders().putSingle(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON);
            if (request.hasEntity()) {
                request.setEntity(request.getEntity(), request.getEntityAnnotations(), MediaType.APPLICATION_JSON_TYPE);
            }
        });
    }

    @AfterEach
    void stop() {
        client.close();
        server.close();
    }

    @Test
    void putsOneBannerPerKindAndGetsEachBackAsJson() {
        BannerService banners = ((ResteasyWebTarget) client.target(server.uri())).proxy(BannerService.class);
        banners.updateBannerInfo(new BannerInfo(BannerKind.MAINTENANCE, "down at 22:00"));
        banners.updateBannerInfo(new BannerInfo(BannerKind.INFORMATION, "new release"));
        // Same kind again, so it replaces the earlier INFORMATION banner.
        banners.updateBannerInfo(new BannerInfo(BannerKind.INFORMATION, "release 2 is out"));

        BannerInfo maintenance = banners.getBannerInfo(BannerKind.MAINTENANCE);
        assertEquals(BannerKind.MAINTENANCE, maintenance.getKind());
        assertEquals("down at 22:00", maintenance.getContent());
        assertEquals("release 2 is out", banners.getBannerInfo(BannerKind.INFORMATION).getContent());

        String json = client.target(server.uri()).path("banner").queryParam("kind", "INFORMATION")
                .request().get(String.class);
        assertTrue(json.contains("\"kind\":\"INFORMATION\"") && json.contains("\"content\":\"release 2 is out\""), json);
    }

    @Test
    void refusesAnUnknownKind() {
        int status = client.target(server.uri()).path("banner").queryParam("kind", "NEWS").request().get().getStatus();
        assertEquals(404, status);
    }
}
