package com.seldetra.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecretTest {

    @AfterEach
    void forgetDirectory() {
        System.clearProperty("fdbc.config.dir");
    }

    @Test
    void savedPasswordRoundTripsAndDamageIsReported(@TempDir Path dir) throws Exception {
        // The key file is made in this directory.
        System.setProperty("fdbc.config.dir", dir.toString());
        String password = "p\u00e4ss=word:#!";
        String saved = Secret.encrypt(password);
        // The saved form is plain base64 text.
        assertTrue(saved.matches("[A-Za-z0-9+/]+=*"), saved);
        // Encrypting twice gives different text, so saved values cannot be compared to each other.
        assertNotEquals(saved, Secret.encrypt(password));
        // The key file may be read only by its owner.
        assertEquals("rw-------", PosixFilePermissions.toString(
                Files.getPosixFilePermissions(dir.resolve(Secret.KEY_FILE))));

        // Through a properties file, as ConnectionStore keeps it.
        Properties props = new Properties();
        props.setProperty("prod.password", saved);
        StringWriter file = new StringWriter();
        props.store(file, null);
        Properties loaded = new Properties();
        loaded.load(new StringReader(file.toString()));
        // Base64 survives properties escaping unchanged. Decryption takes the connection name for
        // its message.
        assertEquals(password, Secret.decrypt(loaded.getProperty("prod.password"), "prod"));
        // A null saved value decrypts to null.
        assertNull(Secret.decrypt(null, "prod"));

        char[] damaged = saved.toCharArray();
        // Changing one character, text that is not base64 and input too short all end in the same
        // SecretException, naming the connection and how to recover.
        damaged[20] = damaged[20] == 'A' ? 'B' : 'A';
        for (String bad : new String[] {new String(damaged), "not base64!", "AAAA"}) {
            String message = assertThrows(Secret.SecretException.class,
                    () -> Secret.decrypt(bad, "prod")).getMessage();
            assertTrue(message.startsWith("The saved password of connection [prod] cannot be read"),
                    message);
            assertTrue(message.contains("Save it again with  login"), message);
        }

        // Another machine: no key here to read it with, and none is made by reading.
        System.setProperty("fdbc.config.dir", dir.resolve("elsewhere").toString());
        assertThrows(Secret.SecretException.class, () -> Secret.decrypt(saved, "prod"));
        // Decrypting must not create the configuration directory.
        assertTrue(Files.notExists(dir.resolve("elsewhere")));
    }
}
