/*
 * A client proxy of BannerService talks to a RestServer that hosts a BannerResource. It stores a
 * MAINTENANCE banner and an INFORMATION banner, prints the banner for every BannerKind, and then
 * makes two plain requests: one printing the raw JSON body, one printing the status code for an
 * unknown kind.
 */
package examples.api;

import ai.digital.deploy.sql.model.BannerInfo;
import ai.digital.deploy.sql.model.BannerInfo.BannerKind;

import com.torrotro.deployit.core.api.BannerService;
import com.torrotro.deployit.rest.BannerResource;
import com.torrotro.deployit.rest.RestServer;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;

/**
 * A JAX-RS client proxy built from the BannerService contract puts two banners on the stand-in
 * server, reads each kind back, and asks once for a kind that does not exist.
 */
public class BannerServiceExample {

    public static void main(String[] args) throws Exception {
        // Try-with-resources closes the server only after every request and the client close
        // below.
        try (RestServer server = new RestServer(new BannerResource())) {
            // BannerInfo's XML annotations are jakarta, so this javax client speaks JSON
            Client client = ClientBuilder.newClient().register((ClientRequestFilter) request -> {
                request.getHeaders().putSingle(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON);
                if (request.hasEntity()) {
                    // The entity and its annotations are passed back unchanged; only the media
                    // type changes.
                    request.setEntity(request.getEntity(), request.getEntityAnnotations(), MediaType.APPLICATION_JSON_TYPE);
                }
            });
            // proxy() belongs to RESTEasy's ResteasyWebTarget, not to the JAX-RS WebTarget, hence
            // the cast.
            BannerService banners = ((ResteasyWebTarget) client.target(server.uri())).proxy(BannerService.class);

            banners.updateBannerInfo(new BannerInfo(BannerKind.MAINTENANCE, "Down for maintenance at 22:00"));
            banners.updateBannerInfo(new BannerInfo(BannerKind.INFORMATION, "Release 2 is out"));
            for (BannerKind kind : BannerKind.values()) {
                BannerInfo banner = banners.getBannerInfo(kind);
                System.out.println("GET /banner?kind=" + kind + " -> " + banner.getKind() + " '" + banner.getContent() + "'");
            }
            // get(String.class) returns the response body without unmarshalling, which shows the
            // JSON as sent.
            System.out.println("as JSON: " + client.target(server.uri()).path("banner")
                    .queryParam("kind", BannerKind.MAINTENANCE).request().get(String.class));
            // get() without a type returns the Response itself, so an error status is printed
            // instead of thrown, as get(String.class) would throw.
            System.out.println("GET /banner?kind=NEWS -> HTTP " + client.target(server.uri()).path("banner")
                    .queryParam("kind", "NEWS").request().get().getStatus() + " (no such kind)");
            client.close();
        }
    }
}
