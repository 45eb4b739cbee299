package com.seldetra.fusion.rest;

import com.seldetra.core.err.FdbcError;
import com.seldetra.core.http.ConsoleServer;
import com.seldetra.core.util.Json;
import com.seldetra.license.License;
import com.seldetra.license.Tier;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The REST console: a page to choose a pillar, see its resources and their operations from
 * Oracle's endpoint list, and send a request to the pod through the connection's
 * {@link RestSession}, seeing the status and the reply. Its routes:
 * <ul>
 *   <li>{@code GET /api/pillars}: {@code {"pillars":[{"name","schema"}]}};</li>
 *   <li>{@code GET /api/resources?pillar=FSCM}: {@code {"resources":[{"title","name","path","operations":[{"name","method","path"}]}]}};</li>
 *   <li>{@code POST /api/send} with {@code {"method","path","body"}}: {@code {"status","body"}}. A
 *       method other than GET needs PROFESSIONAL, else 403 with FDBC-6020.</li>
 * </ul>
 */
public final class RestConsole extends ConsoleServer {

    private final RestSession rest;
    private final License license;

    private RestConsole(RestSession rest, License license) {
        this.rest = rest;
        this.license = license;
    }

    /** Starts the console's server for the session, under the licence given. */
    public static RestConsole start(RestSession rest, License license) throws IOException {
        RestConsole console = new RestConsole(rest, license);
        console.begin();
        return console;
    }

    @Override
    protected String indexAsset() {
        return "console.html";
    }

    @Override
    protected String description() {
        return "REST console";
    }

    @Override
    protected boolean handle(String path, HttpExchange request) throws Exception {
        // Returning false means this console does not answer the path.
        switch (path) {
            case "/api/pillars" -> pillars(request);
            case "/api/resources" -> resources(request);
            case "/api/send" -> send(request);
            default -> {
                return false;
            }
        }
        return true;
    }

    private void pillars(HttpExchange request) throws IOException {
        List<String> out = new ArrayList<>();
        for (Pillar p : Pillar.values()) {
            out.add(Json.object("name", p.name(), "schema", p.schema()));
        }
        json(request, HttpURLConnection.HTTP_OK, Json.object("pillars", Json.array(out)));
    }

    private void resources(HttpExchange request) throws IOException {
        // A missing parameter becomes the text "null", which is no pillar, so valueOf throws here
        // just as it does for an unknown name.
        Pillar pillar = Pillar.valueOf(String.valueOf(param(request, "pillar")).toUpperCase(Locale.ROOT));
        List<RestResource> resources;
        try {
            resources = EndpointCatalog.read(pillar);
        } catch (IOException e) {
            error(request, HttpURLConnection.HTTP_BAD_GATEWAY, FdbcError.REST_CATALOG_UNREADABLE.with(e.getMessage()).message(pillar.schema()));
            return;
        }
        List<String> out = new ArrayList<>();
        for (RestResource r : resources) {
            List<String> ops = new ArrayList<>();
            for (RestOperation op : r.operations()) {
                ops.add(Json.object("name", op.name(), "method", op.method(), "path", op.path()));
            }
            out.add(Json.object("title", r.title(), "name", r.name(), "path", r.rootPath(),
                    "operations", Json.array(ops)));
        }
        json(request, HttpURLConnection.HTTP_OK, Json.object("resources", Json.array(out)));
    }

    private void send(HttpExchange request) throws IOException {
        Map<String, String> asked = Json.read(read(request));
        // With no method given the request is a GET, and with no path it goes to "/". The
        // upper-casing lets "get" count as GET in the licence check below.
        String method = asked.getOrDefault("method", "GET").toUpperCase(Locale.ROOT);
        String path = asked.getOrDefault("path", "/");
        // Only GET passes below PROFESSIONAL. The tier is read again on every request, so a
        // licence that lapses while the console runs takes effect on the next send.
        if (!method.equals("GET") && license.effectiveTier(Instant.now()).compareTo(Tier.PROFESSIONAL) < 0) {
            error(request, 403, FdbcError.REST_METHOD_NOT_LICENSED.message(method));
            return;
        }
        RestSession.Reply reply;
        try {
            reply = rest.send(method, path.startsWith("/") ? path : "/" + path, asked.get("body"));
        } catch (IOException e) {
            // The message names the path as it was asked for, before any slash was added.
            error(request, HttpURLConnection.HTTP_BAD_GATEWAY, FdbcError.REST_CALL_FAILED.with(e.toString()).message(path, rest.host()));
            return;
        }
        // The pod's own status, 4xx and 5xx included, goes back inside a 200 reply. Only a pod
        // that cannot be reached gives 502.
        json(request, HttpURLConnection.HTTP_OK, Json.object("status", reply.status(), "body", reply.body()));
    }
}
