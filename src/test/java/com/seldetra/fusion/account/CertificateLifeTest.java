package com.seldetra.fusion.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateLifeTest {

    /** Runs the JDK's keytool and gives what it printed. */
    static String keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        // Errors are merged into the output so a failing run shows them in the assertion message.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot stall keytool.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    void aCertificateThirtyDaysFromItsEndGetsItsNotice(@TempDir Path dir) throws Exception {
        String store = dir.resolve("pod.p12").toString();
        // Valid for 30 days, the point at which the notice is due.
        keytool("-genkeypair", "-alias", "pod", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=acme", "-storetype", "PKCS12", "-keystore", store, "-storepass", "changeit");
        String pem = keytool("-exportcert", "-rfc", "-alias", "pod", "-keystore", store, "-storepass", "changeit");
        // The licence service sends the PEM base-64 encoded once more.
        String pubcert = Base64.getMimeEncoder().encodeToString(pem.getBytes(StandardCharsets.UTF_8));

        // The certificate was made moments earlier, so the days left from now must come out as 30.
        String notice = CertificateLife.warningFor("ACME", pubcert, Instant.now());
        assertTrue(notice.startsWith("The sign-on certificate for ACME expires in 30 days, on "), notice);
    }
}
