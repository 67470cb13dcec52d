package com.torrotro.deployit.rest;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;

import org.jboss.resteasy.plugins.server.sun.http.HttpContextBuilder;

/** Stand-in for the deployment server's HTTP endpoint, which is not rebuilt: serves the given JAX-RS resources on the loopback address at a free port. */
public class RestServer implements AutoCloseable {

    private final HttpServer http;
    private final HttpContextBuilder context = new HttpContextBuilder();

    public RestServer(Object... resources) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        context.getDeployment().getResources().addAll(Arrays.asList(resources));
        context.bind(http);
        http.start();
    }

    public URI uri() {
        InetSocketAddress address = http.getAddress();
        return URI.create("http://" + address.getHostString() + ":" + address.getPort() + "/");
    }

    @Override
    public void close() {
        http.stop(0);
        context.cleanup();
    }
}
