package com.seldetra.license;

import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Strings;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The identity of this machine's seat, as the licence service knows it and support asks for it:
 * a hash of the machine's name, its operating system and its network adapters, shown as four
 * groups of four hex digits. A replaced network adapter or a restored virtual machine changes it.
 */
public final class MachineFingerprint {

    private static final Logger LOG = FdbcLog.of(MachineFingerprint.class);

    /**
     * No lock guards this: two threads that arrive together may both compute, and each returns its
     * own result.
     */
    private static volatile String fingerprint;

    private MachineFingerprint() {
    }

    /** This machine's fingerprint, worked out once. */
    public static String get() {
        // The field is read once into a local, so the null check and the returned value always
        // come from the same read.
        String known = fingerprint;
        if (known == null) {
            fingerprint = known = compute();
        }
        return known;
    }

    private static String compute() {
        // The hash covers os.name, os.arch, the machine name and the sorted adapters, in that
        // order, joined by '|'. Changing the order, the separator or any part changes every
        // machine's fingerprint.
        StringBuilder seed = new StringBuilder()
                .append(System.getProperty("os.name")).append('|')
                .append(System.getProperty("os.arch")).append('|')
                .append(machineName());
        for (String adapter : adapters()) {
            seed.append('|').append(adapter);
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.toString().getBytes(StandardCharsets.UTF_8));
            // Only the first 8 of the 32 hash bytes are used. That gives 16 upper-case hex digits,
            // cut 4-4-4-4 below, e.g. 0123-4567-89AB-CDEF.
            String hex = HexFormat.of().withUpperCase().formatHex(hash, 0, 8);
            return hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is missing from this Java", e);
        }
    }

    /**
     * The machine's own name, from the system rather than the name service:
     * {@code InetAddress.getLocalHost()} fails where the resolver does not know this machine.
     */
    private static String machineName() {
        String name = System.getenv("COMPUTERNAME");
        if (Strings.isEmpty(name)) {
            try {
                Path etc = Path.of("/etc/hostname");
                name = Files.isReadable(etc) ? Files.readString(etc).trim() : System.getenv("HOSTNAME");
            } catch (Exception e) {
                name = System.getenv("HOSTNAME");
            }
        }
        // This never returns null: with no name found it is empty, and the seed still holds its
        // separator.
        return Strings.orElse(name, "").trim();
    }

    /** The hardware addresses of the physical adapters, sorted so their order does not count. */
    private static Set<String> adapters() {
        Set<String> out = new TreeSet<>();
        try {
            for (NetworkInterface n : NetworkInterface.networkInterfaces().toList()) {
                byte[] mac = n.getHardwareAddress();
                // getHardwareAddress may return null or an empty array, so both are skipped along
                // with loopback and virtual adapters.
                if (!n.isLoopback() && !n.isVirtual() && mac != null && mac.length > 0) {
                    out.add(HexFormat.of().formatHex(mac));
                }
            }
        } catch (Exception e) {
            // On a failure the adapters gathered so far are kept, and the fingerprint is still
            // computed from them.
            LOG.log(Level.FINE, "network adapters not readable: {0}", e.toString());
        }
        return out;
    }
}
