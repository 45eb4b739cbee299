package com.seldetra.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldetra.license.PodsSeen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SavedConnectionsTest {

    @AfterEach
    void forgetDirectory() {
        // The property is JVM-wide. Clearing it stops later tests from using this temporary
        // directory.
        System.clearProperty("fdbc.config.dir");
    }

    @Test
    void savesListsPrefersAndRemovesConnections(@TempDir Path dir) throws Exception {
        System.setProperty("fdbc.config.dir", dir.toString());
        // A pasted sign-in page address is cut down to its host. The next connection is saved
        // without a password.
        CliBridgeAccess.save("prod", "https://acme.fa.us2.oraclecloud.com/fscmUI/faces/FuseWelcome",
                "FUSION.AUTHOR", "Author#2024");
        CliBridgeAccess.save("test", "acme-test.fa.us2.oraclecloud.com", "FUSION.VIEWER", null);
        assertEquals(List.of("prod", "test"), CliBridgeAccess.names());
        // The first connection saved becomes the preferred one.
        assertEquals("prod", CliBridgeAccess.preferred());

        // Names are looked up regardless of case, and an unknown name gives null.
        CliBridgeAccess.Saved prod = CliBridgeAccess.connection("PROD");
        assertEquals("acme.fa.us2.oraclecloud.com", prod.host());
        assertEquals("FUSION.AUTHOR", prod.user());
        assertEquals("Author#2024", prod.password());
        assertNull(CliBridgeAccess.connection("test").password());
        assertNull(CliBridgeAccess.connection("nope"));
        // Saving records the host among the pods seen.
        assertTrue(PodsSeen.hosts().contains("acme-test.fa.us2.oraclecloud.com"));

        // The password is kept encrypted, in a file only its owner may read.
        Path file = dir.resolve("connections.properties");
        String text = Files.readString(file);
        assertFalse(text.contains("Author#2024"), text);
        assertTrue(text.contains("prod.password="), text);
        // Needs a POSIX file system.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));

        CliBridgeAccess.prefer("test");
        assertEquals("test", CliBridgeAccess.preferred());
        assertThrows(IllegalArgumentException.class, () -> CliBridgeAccess.prefer("nope"));
        assertTrue(CliBridgeAccess.remove("test"));
        assertFalse(CliBridgeAccess.remove("test"));
        assertEquals(List.of("prod"), CliBridgeAccess.names());
        // Removing the preferred connection leaves the remaining one preferred.
        assertEquals("prod", CliBridgeAccess.preferred());

        // A file others can read is not used.
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-r--r--"));
        Exception exposed = assertThrows(Exception.class, CliBridgeAccess::names);
        assertTrue(exposed.getMessage().contains("chmod 600 " + file), exposed.getMessage());
    }

    @Test
    void refusesAddressesThatAreNoFusionInstance() {
        // Blank text, a sign-in server address and a host outside the accepted domain are all
        // refused.
        for (String address : new String[] {" ", "https://login.us2.oraclecloud.com/oam/",
                "acme.fa.us1.oraclegovcloud.com"}) {
            assertThrows(IllegalArgumentException.class, () -> CliBridgeAccess.hostOf(address), address);
        }
        // A JDBC URL is accepted too and gives its host.
        assertEquals("acme.fa.us2.oraclecloud.com", CliBridgeAccess.hostOf("jdbc:seldetra:@acme.fa.us2.oraclecloud.com"));
    }
}
