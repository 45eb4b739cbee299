package com.seldetra.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command line as a user runs it on a machine with no licence, against the stand-in. */
class CommandLineTest {

    static final String POD = "acme.fa.us2.oraclecloud.com";

    @TempDir
    Path dir;

    private String out;
    private String err;

    @BeforeEach
    void ownConfigDirectory() {
        // Each test's saved connections and licence files go to its own temporary directory.
        System.setProperty("fdbc.config.dir", dir.toString());
    }

    @AfterEach
    void forget() {
        System.clearProperty("fdbc.config.dir");
    }

    /** Runs the command line as main does, without the exit, keeping what it printed. */
    private int run(String... argv) {
        // System.out and System.err are swapped for buffers. The finally restores them even if run
        // throws, and keeps what was printed for the assertions.
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(e, true, StandardCharsets.UTF_8));
        try {
            return Main.run(argv);
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
            out = o.toString(StandardCharsets.UTF_8);
            err = e.toString(StandardCharsets.UTF_8);
        }
    }

    @Test
    void helpVersionAndLookup() {
        // help exits 2 with the usage on stderr; a lookup of an unknown code also exits 2.
        assertEquals(2, run("help"));
        assertTrue(err.contains("lookup   <FDBC-nnnn>"), err);
        assertEquals(0, run("version"));
        assertTrue(out.startsWith("Fusion DB Connect 7.1"), out);
        assertTrue(out.contains("license      : NONE"), out);
        assertTrue(out.contains("config       : " + dir), out);
        assertEquals(0, run("lookup", "FDBC-2005"));
        assertTrue(out.startsWith("FDBC-2005"), out);
        assertEquals(2, run("lookup", "nonsense"));
    }

    @Test
    void savedConnectionsAreAddedListedDefaultedAndRemoved() {
        assertEquals(0, run("connection", "add", "--name", "prod", "--host", "https://" + POD + "/fscmUI/faces/FuseWelcome",
                "--user", "FUSION.AUTHOR"));
        assertTrue(err.contains("Saved prod -> " + POD), err);
        assertEquals(0, run("connection", "add", "--name", "test", "--host", "acme-test.fa.us2.oraclecloud.com",
                "--user", "FUSION.VIEWER"));
        assertEquals(0, run("connection", "list"));
        // The first connection added becomes the default. The host is stored without the scheme
        // and path it was given with.
        assertTrue(out.contains("prod  (default)\n    host " + POD + "\n    user FUSION.AUTHOR"), out);
        assertEquals(0, run("connection", "default", "test"));
        // default with no name prints the current default on stdout.
        assertEquals(0, run("connection", "default"));
        assertEquals("test", out.strip());
        assertEquals(0, run("connection", "remove", "--name", "test"));
        assertTrue(err.contains("Removed test"), err);
        // Removing a name that is not saved exits 2 and names it on stderr.
        assertEquals(2, run("connection", "remove", "--name", "test"));
        assertTrue(err.contains("No connection called [test]."), err);
    }

    @Test
    void anUnlicensedQueryEndsAtTheLicenceCheckAndRegisterReportsTheRefusal() throws Exception {
        standin.StandIn.start();
        Path password = Files.writeString(dir.resolve("password"), "Author#2024\n");
        // An unlicensed query exits 4 with FDBC-2001 on stderr and prints nothing on stdout.
        assertEquals(4, run("query", "--host", POD, "--user", "FUSION.AUTHOR", "--password-file", password.toString(),
                "--sql", "select person_number from per_all_people_f"));
        assertTrue(err.contains("FDBC-2001"), err);
        assertEquals("", out);

        // register exits 1, reporting the service's refusal under FDBC-2021.
        assertEquals(1, run("register", "--id", "x", "--host", POD, "--user", "FUSION.AUTHOR",
                "--password-file", password.toString()));
        assertTrue(err.contains("FDBC-2021"), err);
        assertTrue(err.contains("The licence service refused this request."), err);

        // login is interactive, so run here exits 2 with FDBC-9003.
        assertEquals(2, run("login"));
        assertTrue(err.contains("FDBC-9003: login is interactive"), err);
    }
}
