package com.seldetra.bridge;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldetra.jdbc.LicensedConnectionTest;
import com.seldetra.license.HttpLicenseRefresher;
import com.seldetra.license.LicenseManager;
import com.seldetra.license.Tier;
import com.seldetra.support.SupportSession;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Bridge as a client drives it, against the stand-in: request lines in on its stdin, reply frames out of the
 * stream main gives it. Each test starts one with its own configuration directory and ends it by closing its input.
 */
class BridgeTest {

    static final String POD = "acme.fa.us2.oraclecloud.com";
    static final String[] AUTHOR = {"user", "FUSION.AUTHOR", "password", "Author#2024"};

    @TempDir
    Path dir;

    private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    /** When set, the next rows frame waits for it before it is written out. */
    private volatile CountDownLatch held;
    private PipedOutputStream requests;
    private InputStream stdin;
    private Thread reader;
    private Bridge bridge;

    @BeforeEach
    void start() throws Exception {
        // Each test keeps its configuration in its own temporary directory, so saved connections,
        // tokens and oauth settings never reach the next test.
        System.setProperty("fdbc.config.dir", dir.toString());
        // As main sets them.
        System.setProperty("fdbc.notices.disabled", "true");
        System.setProperty("fdbc.oauth.nointeractive", "true");
        standin.StandIn.start();
        // System.in is swapped for a pipe so the test can write request lines to the Bridge. The
        // original is kept so stop can put it back.
        stdin = System.in;
        requests = new PipedOutputStream();
        // The pipe buffer is 1 << 16 = 65536 bytes, so a long request line does not block the
        // writer while the reading thread is busy.
        System.setIn(new PipedInputStream(requests, 1 << 16));
        // The constructor and run are not public. Reflection builds the Bridge with an output
        // stream that turns each printed line into a frame.
        Constructor<Bridge> made = Bridge.class.getDeclaredConstructor(PrintStream.class);
        made.setAccessible(true);
        bridge = made.newInstance(new PrintStream(new Lines(), false, UTF_8));
        Method run = Bridge.class.getDeclaredMethod("run");
        run.setAccessible(true);
        // run reads requests until its input closes, so it runs on its own thread. The test thread
        // writes requests and reads frames.
        reader = new Thread(() -> {
            try {
                run.invoke(bridge);
            } catch (ReflectiveOperationException e) {
                // A failure inside run is put in as a frame, so the test sees it instead of
                // waiting out the frame timeout.
                frames.add(e.getCause().toString());
            }
        });
        reader.start();
        // The ready event, with the version, must be the first frame, before any request is
        // answered.
        Map<String, String> ready = frame();
        assertEquals("ready", ready.get("event"));
        assertEquals("7.1", ready.get("version"));
    }

    @AfterEach
    void stop() throws Exception {
        // A test that set held but never had its rows frame written would leave a thread waiting
        // in Lines. Releasing the gate first lets the join below end.
        CountDownLatch gate = held;
        if (gate != null) {
            gate.countDown();
        }
        // Closing the pipe is end of input, which ends run.
        requests.close();
        // The join waits at most 60 s, so a Bridge that does not stop cannot hang the suite.
        reader.join(60_000);
        System.setIn(stdin);
        // SupportSession is reached statically, so its state outlives the Bridge. It is dropped
        // here so the next test starts without it.
        SupportSession.invalidate();
        for (String property : new String[] {"fdbc.config.dir", "fdbc.notices.disabled", "fdbc.oauth.nointeractive"}) {
            System.clearProperty(property);
        }
    }

    @Test
    void startsReadyAndAnswersALineItCannotUseAndGoesOn() throws Exception {
        // A line that is not JSON gets a usage frame with no id, and the Bridge goes on to the
        // next line.
        send("this is not JSON");
        Map<String, String> malformed = frame();
        assertNull(malformed.get("id"));
        assertEquals("usage", malformed.get("kind"));
        assertTrue(malformed.get("error").startsWith("A request is one JSON object on one line"), malformed.toString());
        // Two objects on one line are refused as well; a request is one object per line.
        send("{\"id\":\"1\",\"op\":\"status\"} {\"id\":\"2\"}");
        assertEquals("usage", frame().get("kind"));
        // An empty line gets no reply, so the next frame read is the answer to request 3.
        send("");
        assertEquals("no op", ask("3").get("error"));
        assertEquals("unknown op [fly]", ask("4", "op", "fly").get("error"));
        Map<String, String> status = ask("5", "op", "status");
        assertEquals("5", status.get("id"));
        assertEquals("true", status.get("ok"));
    }

    @Test
    void anUnlicensedOpenIsForRegistrationOnlyAndItsQueryIsRefused() throws Exception {
        // With no licence, open still connects, but only for registration, and it reports tier
        // NONE.
        Map<String, String> open = answer(with("1", AUTHOR, "op", "open", "host", "https://" + POD + "/fscmUI/faces/FuseWelcome"));
        assertEquals("true", open.get("ok"));
        assertEquals("true", open.get("connected"));
        assertEquals("true", open.get("registrationOnly"));
        assertEquals("NONE", open.get("tier"));
        assertEquals("true", ask("2", "op", "status").get("registrationOnly"));
        // In that state a query is refused as a licence error (FDBC-2001), not run.
        Map<String, String> refused = ask("3", "op", "query", "sql", "select person_number from per_all_people_f");
        assertEquals("license", refused.get("kind"));
        assertTrue(refused.get("error").startsWith("FDBC-2001"), refused.toString());
        assertEquals("true", ask("4", "op", "close").get("ok"));
        assertEquals("false", ask("5", "op", "status").get("connected"));
        // After close, a query needs a new open.
        assertEquals("Not connected. Send open first.", ask("6", "op", "query", "sql", "select 1 from dual").get("error"));
    }

    @Test
    void licensingOpsReportTheServicesRefusalAndAccountsAndPodsAnswer() throws Exception {
        assertEquals("true", answer(with("1", AUTHOR, "op", "open", "host", POD)).get("registrationOnly"));
        // Each licensing op reports the refusal in its own form. register gives a licence error,
        // activate gives ok false with a message, codeinfo gives refused with a summary, and
        // upgrade gives upgrade_refused.
        Map<String, String> register = ask("2", "op", "register", "code", "SUB-12345");
        assertEquals("license", register.get("kind"));
        assertTrue(register.get("error").contains("The licence service refused this request."), register.toString());
        Map<String, String> activate = ask("3", "op", "activate", "code", "SUB-12345", "host", POD);
        assertEquals("false", activate.get("ok"));
        assertTrue(activate.get("message").contains("The licence service refused this request."), activate.toString());
        Map<String, String> codeinfo = ask("4", "op", "codeinfo", "code", "SUB-12345");
        assertEquals("false", codeinfo.get("ok"));
        assertEquals("refused", codeinfo.get("error"));
        assertEquals("The licence service refused this request.", codeinfo.get("summary"));

        // A 6.x registration on this machine (in its home directory) is what upgrade asks the service to convert.
        String home = System.getProperty("user.home");
        try {
            // user.home points at the temporary directory so the registration written there is the
            // one read. The finally puts the real home back for the other tests.
            System.setProperty("user.home", dir.toString());
            Files.createDirectories(dir.resolve(".lorrevex"));
            // The file is one Base64 line of the three bar-separated values.
            Files.writeString(dir.resolve(".lorrevex/connection.properties"), java.util.Base64.getEncoder()
                    .encodeToString("FUSION.AUTHOR|6X-LICENCE|6X-IDENT".getBytes(UTF_8)));
            Map<String, String> upgrade = ask("5", "op", "upgrade");
            assertEquals("upgrade_refused", upgrade.get("error"));
            assertTrue(upgrade.get("message").contains("The licence service refused this request."), upgrade.toString());
        } finally {
            System.setProperty("user.home", home);
        }

        Map<String, String> accounts = ask("6", "op", "accounts");
        // With no entitlement, accounts answers an empty list.
        assertEquals("false", accounts.get("entitled"));
        assertEquals("[]", accounts.get("accounts"));
        assertEquals("[{\"host\":\"" + POD + "\",\"family\":\"ACME\"}]", ask("7", "op", "pods").get("pods"));
        // A token held that the service does not take back: the check-in is refused. The refresher is the one the
        // driver installs when it loads.
        Files.writeString(dir.resolve("license.jwt"), "a.token.held");
        LicenseManager.setRefresher(new HttpLicenseRefresher());
        Map<String, String> sync = ask("8", "op", "pods", "action", "sync");
        assertEquals("false", sync.get("ok"));
        // A failed sync still counts the one pod. Each pod's refusal is one string in the message
        // array.
        assertEquals("1", sync.get("pods"));
        assertEquals("[\"Not checked in: The licence service refused this request.\"]", sync.get("message"));
    }

    @Test
    void oauthSignInBeginsAndItsPollWaitsUntilTheCodeIsApproved() throws Exception {
        // The oauth settings are keyed by pod host followed by .domain and .clientId. begin fails
        // for a host with none, as request 4 shows.
        Files.writeString(dir.resolve("oauth.properties"), POD + ".domain=https://" + POD + "\n" + POD + ".clientId=bridge\n");
        Map<String, String> begun = ask("1", "op", "oauth", "action", "begin", "host", POD, "user", "FUSION.AUTHOR");
        assertEquals("true", begun.get("ok"));
        assertEquals("https://" + POD + "/ui/v1/device", begun.get("verificationUri"));
        String[] poll = {"op", "oauth", "action", "poll", "host", POD, "user", "FUSION.AUTHOR", "deviceCode", begun.get("deviceCode")};
        // Before the code is approved, poll answers at once with done false and no expiry.
        Map<String, String> waiting = answer(with("2", poll));
        assertEquals("false", waiting.get("done"));
        assertNull(waiting.get("expiresAt"));

        // The verification page is signed in over HTTP as a browser would post it. The password is
        // URL-encoded as the form type requires.
        String form = "user_code=" + begun.get("userCode") + "&username=FUSION.AUTHOR&password="
                + URLEncoder.encode("Author#2024", UTF_8);
        HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(begun.get("verificationUri")))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertTrue(page.body().contains("Signed in."), page.body());
        // After approval the same poll answers done, with an expiry that Instant.parse reads as
        // ISO-8601.
        Map<String, String> done = answer(with("3", poll));
        assertEquals("true", done.get("done"));
        assertNotNull(java.time.Instant.parse(done.get("expiresAt")));

        Map<String, String> unknown = ask("4", "op", "oauth", "action", "begin", "host", "acme-test.fa.us2.oraclecloud.com");
        assertEquals("false", unknown.get("ok"));
        assertEquals("oauth_begin_failed", unknown.get("error"));
    }

    @Test
    void savedConnectionsAreListedAddedDefaultedRemovedAndOpenedByName() throws Exception {
        assertEquals("[]", ask("1", "op", "connections").get("names"));
        // The AUTHOR pairs follow the op's own members, so add also saves that user.
        assertEquals("true", answer(with("2", AUTHOR, "op", "connections", "action", "add", "name", "prod", "host", POD)).get("ok"));
        assertEquals("true", ask("3", "op", "connections", "action", "add", "name", "test",
                "host", "acme-test.fa.us2.oraclecloud.com", "user", "FUSION.VIEWER").get("ok"));
        assertEquals("true", ask("4", "op", "connections", "action", "default", "name", "test").get("ok"));
        Map<String, String> listed = ask("5", "op", "connections", "action", "list");
        assertEquals("[\"prod\",\"test\"]", listed.get("names"));
        assertEquals("test", listed.get("default"));
        assertTrue(listed.get("connections").contains("{\"name\":\"prod\",\"host\":\"" + POD
                + "\",\"user\":\"FUSION.AUTHOR\",\"oauth\":false,\"isDefault\":false}"), listed.toString());
        assertEquals("true", ask("6", "op", "connections", "action", "remove", "name", "test").get("ok"));
        // Removing a name no longer saved answers ok false, not an error frame.
        assertEquals("false", ask("7", "op", "connections", "action", "remove", "name", "test").get("ok"));

        // Opening by name takes the host and user saved under it. Without a licence it is still
        // registration-only.
        Map<String, String> open = ask("8", "op", "open", "connection", "prod");
        assertEquals("true", open.get("connected"));
        assertEquals("true", open.get("registrationOnly"));
        // test was removed above, so opening it by name is a usage error.
        Map<String, String> none = ask("9", "op", "open", "connection", "test");
        assertEquals("No connection called [test].", none.get("error"));
        assertEquals("usage", none.get("kind"));
    }

    @Test
    void supportBalanceIsUnpaidAndARaiseIsRefusedWithTheServicesCode() throws Exception {
        // The token includes the temporary directory's name, so each run holds a different one.
        Files.writeString(dir.resolve("license.jwt"), "bridge-" + dir.getFileName());
        Map<String, String> balance = ask("1", "op", "support", "action", "balance");
        assertEquals("true", balance.get("ok"));
        // The balance answers ok but cannot raise. The raise is then refused with the service's
        // code support_not_purchased.
        assertEquals("false", balance.get("canRaise"));
        Map<String, String> raise = ask("2", "op", "support", "action", "raise", "subject", "Queries time out",
                "body", "Every query on ACME times out.", "priority", "true");
        assertEquals("false", raise.get("ok"));
        assertEquals("support_not_purchased", raise.get("error"));
    }

    @Test
    void behindTheLicenceCheckMetadataAndQueriesStreamAndACancelStopsALongQuery() throws Exception {
        // The connection FdbcDriver builds once the licence check has passed, kept as open keeps it.
        Field connection = Bridge.class.getDeclaredField("connection");
        connection.setAccessible(true);
        // The field is set to a STANDARD tier connection, so the licence check done by open is
        // passed over.
        connection.set(bridge, LicensedConnectionTest.connect(Tier.STANDARD));
        assertEquals("false", ask("0", "op", "status").get("registrationOnly"));

        // A metadata op answers with a columns frame, one or more rows frames, then a done frame
        // with the count.
        send(with("1", "op", "schemas"));
        assertEquals("[\"TABLE_SCHEM\",\"TABLE_CATALOG\"]", frame().get("columns"));
        assertEquals("[[\"FUSION\",null]]", frame().get("rows"));
        assertEquals("1", frame().get("count"));
        assertEquals("3", rowsOf("2", "op", "tables", "schema", "FUSION", "table", "PER%").get("count"));
        assertEquals("6", rowsOf("3", "op", "columns", "schema", "FUSION", "table", "PER_ALL_PEOPLE_F").get("count"));

        // maxRows limits the query to 2 rows, and count is the number of rows sent.
        send(with("4", "op", "query", "sql", "select person_number from per_all_people_f order by 1", "maxRows", "2"));
        assertEquals("[\"PERSON_NUMBER\"]", frame().get("columns"));
        assertEquals("[[\"1001\"],[\"1002\"]]", frame().get("rows"));
        Map<String, String> done = frame();
        assertEquals("2", done.get("count"));
        assertEquals("false", done.get("capped"));

        // The rows of a long query wait to be written until the cancel has closed its result set: the cancel's
        // reply then waits for the rows frame (the reading thread is blocked in send), or has come already.
        CountDownLatch gate = new CountDownLatch(1);
        // held is set before the query is sent, so the first rows frame of that query is the one
        // that waits in Lines.
        held = gate;
        send(with("5", "op", "query", "sql",
                "select a.column_name from all_tab_columns a, all_tab_columns b, all_tab_columns c"));
        assertEquals("[\"COLUMN_NAME\"]", frame().get("columns"));
        send(with("6", "op", "cancel"));
        // Poll up to 30 s until a frame has come, or until the reading thread is BLOCKED in
        // Bridge.send. It blocks there because the held rows frame is still inside send on another
        // thread, and the cancel's reply waits for the same lock.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (frames.isEmpty() && !(reader.getState() == Thread.State.BLOCKED && Arrays.stream(reader.getStackTrace())
                .anyMatch(f -> f.getClassName().equals(Bridge.class.getName()) && f.getMethodName().equals("send"))) && System.nanoTime() < deadline) {
            Thread.sleep(10);
        }
        // Releasing the gate lets the held rows frame out, then the cancel's reply.
        gate.countDown();
        Map<String, Map<String, String>> last = new HashMap<>();
        // Any number of rows frames may still come. Only the two frames without rows, one for each
        // id, are kept.
        while (last.size() < 2) {
            Map<String, String> f = frame();
            if (!f.containsKey("rows")) {
                last.put(f.get("id"), f);
            }
        }
        assertEquals("true", last.get("6").get("cancelled"));
        // The cancelled query gets no done frame but a sql error. SQLSTATE 24000 is an invalid
        // cursor state, as from reading a result set that has been closed.
        assertNull(last.get("5").get("done"), last.toString());
        assertEquals("sql", last.get("5").get("kind"), last.toString());
        assertEquals("24000", last.get("5").get("sqlState"), last.toString());
    }

    @Test
    void shutdownEndsTheProcessWithExitCodeZero() throws Exception {
        // shutdown ends the JVM, so it runs in a child process with the same class path,
        // configuration directory and home. stderr is discarded so that output cannot fill a pipe
        // and stall the child.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfdbc.config.dir=" + dir, "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"), Bridge.class.getName())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8));
        assertEquals("ready", Wire.read(out.readLine()).get("event"));
        process.getOutputStream().write((with("1", "op", "shutdown") + "\n").getBytes(UTF_8));
        process.getOutputStream().flush();
        // The reply is written in full before the process ends.
        assertEquals("{\"id\":\"1\",\"ok\":true}", out.readLine());
        // The wait is capped at 60 s, so a process that does not exit fails the test instead of
        // hanging it.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }

    /** A request line: the id, then the members given as name, value pairs. */
    private static String with(String id, String[] more, String... pairs) {
        Wire.Out request = new Wire.Out(id);
        // The op's own pairs are written first and the shared list after. Each list must be name,
        // value pairs; an odd length throws at list[i + 1].
        for (String[] list : new String[][] {pairs, more}) {
            for (int i = 0; i < list.length; i += 2) {
                request.text(list[i], list[i + 1]);
            }
        }
        return request.toString();
    }

    private static String with(String id, String... pairs) {
        return with(id, new String[0], pairs);
    }

    private void send(String line) throws Exception {
        requests.write((line + "\n").getBytes(UTF_8));
        requests.flush();
    }

    private Map<String, String> frame() throws Exception {
        // Each frame is awaited for at most 60 s, so a missing frame fails the test instead of
        // hanging it.
        String line = frames.poll(60, TimeUnit.SECONDS);
        assertNotNull(line, "no frame came");
        return Wire.read(line);
    }

    private Map<String, String> ask(String id, String... pairs) throws Exception {
        send(with(id, pairs));
        return frame();
    }

    private Map<String, String> answer(String line) throws Exception {
        send(line);
        return frame();
    }

    /** The frames of a metadata op, up to its done frame, which is returned. */
    private Map<String, String> rowsOf(String id, String... pairs) throws Exception {
        send(with(id, pairs));
        Map<String, String> f;
        // Frames are read up to the one with done, and any error frame on the way fails the test.
        do {
            f = frame();
            assertFalse(f.containsKey("error"), f.toString());
        } while (!f.containsKey("done"));
        return f;
    }

    /** The Bridge's stdout, a line at a time; a rows line waits for {@link #held} when it is set. */
    private final class Lines extends OutputStream {
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        @Override
        public void write(int b) {
            // Bytes are gathered until a newline, which is itself dropped. A line is decoded only
            // once it is whole, so a multi-byte UTF-8 character is never split.
            if (b != '\n') {
                line.write(b);
                return;
            }
            String text = line.toString(UTF_8);
            line.reset();
            // held is volatile and is read once into a local. It is cleared here, so only the
            // first rows line after it is set waits.
            CountDownLatch gate = held;
            if (gate != null && text.contains("\"rows\":")) {
                held = null;
                try {
                    // The wait is capped at 60 s, so a gate never released cannot hold the Bridge
                    // for good.
                    gate.await(60, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The interrupt is kept, and the line is still passed on.
                    Thread.currentThread().interrupt();
                }
            }
            frames.add(text);
        }
    }
}
