package com.seldetra.core.http;

import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Json;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A console served to the browser from this machine only: a page at {@code /}, and the routes a
 * subclass answers in {@link #handle}.
 *
 * <p>The server runs until {@link #stop} or until the page has gone, so that the command waiting
 * in {@link #awaitShutdown} can finish when the window is closed. The page tells the server it is
 * there, and when it goes:</p>
 * <ul>
 *   <li>{@value #ALIVE} — the page asks for it every {@value #PING_SECONDS} seconds while open;
 *       any other request counts as well;</li>
 *   <li>{@value #GONE} — the page sends it on {@code pagehide}
 *       ({@code navigator.sendBeacon('/gone')}). The server stops unless another request follows
 *       within {@value #GONE_GRACE_SECONDS} seconds, as one does when the page is only
 *       reloaded.</li>
 * </ul>
 * <p>Once the page has been seen, {@value #IDLE_SECONDS} seconds without a request (a browser
 * that crashed, or was killed) stop the server too. A request still being answered keeps it
 * running. Before the page is first opened nothing times out: the address may have been printed
 * for the user to open by hand.</p>
 */
public abstract class ConsoleServer {

    /** The page's sign of life. */
    public static final String ALIVE = "/alive";
    /** The page's goodbye. */
    public static final String GONE = "/gone";
    /** How often the page asks for {@link #ALIVE}. */
    public static final int PING_SECONDS = 10;
    /** Silence after which the page counts as gone; over a minute, as background tabs ping late. */
    public static final int IDLE_SECONDS = 120;
    /** Wait after {@link #GONE} for the page to come back from a reload. */
    public static final int GONE_GRACE_SECONDS = 3;

    private static final Logger LOG = FdbcLog.of(ConsoleServer.class);

    /**
     * Counted down once, by the first stop(); awaitShutdown waits on it.
     */
    private final CountDownLatch stopped = new CountDownLatch(1);
    /**
     * Lets only the first stop() through when the watch thread and a caller stop at the same
     * moment.
     */
    private final AtomicBoolean stopping = new AtomicBoolean();
    /**
     * The number of requests being answered now. While it is above zero the watch never stops the
     * server, however long one request takes.
     */
    private final AtomicInteger answering = new AtomicInteger();
    /** When a request was last seen, by {@link System#nanoTime}; 0 until the page is first seen. */
    private volatile long lastSeen;
    /** When the page said goodbye, 0 if it has not. */
    private volatile long goneAt;

    private HttpServer server;
    private ExecutorService workers;
    private ScheduledExecutorService watch;

    /** The page served at {@code /}, a resource path relative to the subclass. */
    protected abstract String indexAsset();

    /** What this console is, for the log and its threads' names, e.g. "query worksheet". */
    protected abstract String description();

    /**
     * Answers one request.
     *
     * @return false when the path is not one of this console's, which is then answered 404
     * @throws Exception answered 500 with the message as {@code {"error": ...}}
     */
    protected abstract boolean handle(String path, HttpExchange request) throws Exception;

    /** Starts listening on a free port of 127.0.0.1. */
    protected void begin() throws IOException {
        // 127.0.0.1 itself, not the loopback name, which may be ::1 where IPv6 is preferred.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Daemon threads, so neither pool holds the JVM open once the command is done.
        workers = Executors.newCachedThreadPool(daemon(description()));
        watch = Executors.newSingleThreadScheduledExecutor(daemon(description() + " watch"));
        server.setExecutor(workers);
        // The one context at "/" receives every path, and exchange picks the route.
        server.createContext("/", this::exchange);
        server.start();
        // Fixed delay: each check starts a second after the last one ended, so checks never pile
        // up.
        watch.scheduleWithFixedDelay(this::watch, 1, 1, TimeUnit.SECONDS);
        LOG.log(Level.FINE, "{0} listening at {1}", new Object[] {description(), url()});
    }

    /** The address to open in a browser, or null before {@link #begin}. */
    public String url() {
        return server == null ? null
                : "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Blocks until the server has stopped, by {@link #stop} or because the page has gone. */
    public void awaitShutdown() {
        try {
            stopped.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Stops listening and releases {@link #awaitShutdown}; later calls do nothing. */
    public void stop() {
        if (!stopping.compareAndSet(false, true)) {
            return;
        }
        // server is null when begin never ran. The latch is still released, so awaitShutdown
        // returns.
        if (server != null) {
            // A delay of 0 closes the listener without waiting for exchanges in progress;
            // shutdownNow interrupts their threads.
            server.stop(0);
            workers.shutdownNow();
            watch.shutdownNow();
        }
        LOG.log(Level.FINE, "{0} stopped", description());
        stopped.countDown();
    }

    /** Sends a JSON answer. */
    protected void json(HttpExchange request, int status, String body) throws IOException {
        send(request, status, "application/json; charset=utf-8",
                body.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends {@code {"error": message}}. */
    protected void error(HttpExchange request, int status, String message) throws IOException {
        json(request, status, Json.object("error", message));
    }

    /** The request body as UTF-8 text. */
    protected String read(HttpExchange request) throws IOException {
        try (InputStream in = request.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A query parameter, decoded; null when the request has none of that name. */
    protected String param(HttpExchange request, String name) {
        String query = request.getRequestURI().getRawQuery();
        if (query == null) {
            return null;
        }
        // The raw query is split before decoding, so an encoded "%26" inside a value stays in it.
        // The first pair of that name wins: "a=1&a=2" gives "1", and "a" alone gives "".
        // URLDecoder also turns '+' into a space.
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (key.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private void exchange(HttpExchange request) {
        String path = request.getRequestURI().getPath();
        // Counted before anything else, so the watch never takes this request for silence.
        answering.incrementAndGet();
        try {
            // The goodbye leaves lastSeen alone. lastSeen then stays earlier than goneAt until
            // another request arrives, and watch relies on that order.
            if (GONE.equals(path)) {
                goneAt = System.nanoTime();
                send(request, HttpURLConnection.HTTP_NO_CONTENT, null, null);
                return;
            }
            lastSeen = System.nanoTime();
            if (ALIVE.equals(path)) {
                send(request, HttpURLConnection.HTTP_NO_CONTENT, null, null);
            } else if ("/".equals(path)) {
                index(request);
            } else if (!handle(path, request)) {
                error(request, HttpURLConnection.HTTP_NOT_FOUND, "There is nothing at " + path + ".");
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, description() + ": " + path + " failed", e);
            try {
                // Some exceptions carry no message; toString then gives at least the class name.
                String message = e.getMessage() == null ? e.toString() : e.getMessage();
                error(request, HttpURLConnection.HTTP_INTERNAL_ERROR, message);
            } catch (IOException | RuntimeException answered) {
                // The answer had already begun; the browser sees it cut short.
            }
        } finally {
            // Closed here, not by try-with-resources, which would close it before the 500 is sent.
            request.close();
            // Seen again at the end, so the idle clock runs from when the answer finished, not
            // from when it began.
            if (!GONE.equals(path)) {
                lastSeen = System.nanoTime();
            }
            answering.decrementAndGet();
        }
    }

    private void index(HttpExchange request) throws IOException {
        // getClass() is the subclass, so indexAsset resolves against the subclass's package.
        try (InputStream page = getClass().getResourceAsStream(indexAsset())) {
            if (page == null) {
                error(request, HttpURLConnection.HTTP_NOT_FOUND, "The page of this console is missing.");
                return;
            }
            send(request, HttpURLConnection.HTTP_OK, "text/html; charset=utf-8", page.readAllBytes());
        }
    }

    private static void send(HttpExchange request, int status, String type, byte[] body)
            throws IOException {
        if (type != null) {
            request.getResponseHeaders().set("Content-Type", type);
        }
        // no-store makes every request, pings included, reach the server rather than a cache.
        request.getResponseHeaders().set("Cache-Control", "no-store");
        // A length of -1 sends headers only, which the 204 answers need.
        request.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = request.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Once a second: has the page gone? */
    private void watch() {
        // Each volatile field is read once, so all the checks below use the same values.
        long seen = lastSeen;
        long gone = goneAt;
        // A lastSeen of 0 means the page was never opened, so nothing times out yet.
        if (seen == 0 || answering.get() > 0) {
            return;
        }
        long now = System.nanoTime();
        // nanoTime values are compared by subtraction, which stays correct when the counter wraps.
        // A goodbye at 100 s with no later request stops the server at 103 s or later. A reload's
        // request at 101 s makes gone - seen negative and cancels the stop.
        boolean left = gone != 0 && gone - seen > 0
                && now - gone >= TimeUnit.SECONDS.toNanos(GONE_GRACE_SECONDS);
        // Otherwise the server stops 120 s after the last request ended, goodbye or not.
        if (left || now - seen >= TimeUnit.SECONDS.toNanos(IDLE_SECONDS)) {
            LOG.log(Level.FINE, "the {0} page has gone; stopping", description());
            stop();
        }
    }

    private static ThreadFactory daemon(String name) {
        return task -> {
            // Names come out as "fdbc " plus the description, e.g. "fdbc query worksheet watch".
            Thread t = new Thread(task, "fdbc " + name);
            t.setDaemon(true);
            return t;
        };
    }
}
