package com.seldetra.core.util;

import com.seldetra.FdbcConstants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords kept in {@code connections.properties}.
 *
 * <p>AES-GCM under a key of this machine and account: 32 random bytes in {@link #KEY_FILE},
 * made owner-only beside the connections file on first use. A saved value is the base64 of the
 * nonce followed by the ciphertext, text that a properties file holds as it is. A value copied to
 * another machine, or a key file lost, cannot be read, and says so.</p>
 */
public final class Secret {

    /** The key file, in the configuration directory. */
    static final String KEY_FILE = "connections.key";

    /**
     * 32 bytes makes it AES-256.
     */
    private static final int KEY_BYTES = 32;
    /**
     * A new 12-byte nonce is drawn for every encrypt, so the same password saves differently each
     * time. With GCM a nonce must never be used twice under one key.
     */
    private static final int NONCE_BYTES = 12;
    /**
     * The tag adds 16 bytes. An 8-byte password saves as 12 + 8 + 16 = 36 bytes, which is 48
     * base64 characters.
     */
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private Secret() {
    }

    /** The password as Properties-safe text, under this machine's key (made if there is none). */
    public static String encrypt(String password) throws SecretException {
        byte[] nonce = new byte[NONCE_BYTES];
        RANDOM.nextBytes(nonce);
        try {
            // The key is made on the first encrypt if none exists.
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key(true), nonce)
                    .doFinal(password.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[NONCE_BYTES + sealed.length];
            System.arraycopy(nonce, 0, out, 0, NONCE_BYTES);
            System.arraycopy(sealed, 0, out, NONCE_BYTES, sealed.length);
            // The basic encoder adds no line breaks, so the value stays on one properties line.
            return Base64.getEncoder().encodeToString(out);
        } catch (IOException e) {
            throw new SecretException("The password could not be saved: the key file "
                    + keyPath() + " could not be made (" + e.getMessage() + ").", e);
        } catch (GeneralSecurityException e) {
            throw new SecretException("The password could not be encrypted: " + e.getMessage(), e);
        }
    }

    /**
     * The password saved for connection {@code name}; null in gives null out.
     *
     * @throws SecretException when the value is damaged or was saved under another key
     */
    public static String decrypt(String saved, String name) throws SecretException {
        if (saved == null) {
            return null;
        }
        try {
            // The value is trimmed so that whitespace around it in the file does not matter. Text
            // that is not base64 throws IllegalArgumentException, which is caught below.
            byte[] in = Base64.getDecoder().decode(saved.trim());
            // A value must hold the nonce and at least one more byte. A value too short to hold
            // the tag fails in doFinal instead.
            if (in.length <= NONCE_BYTES) {
                throw new IllegalArgumentException("too short");
            }
            // Decrypting never makes a key, so a missing key file is reported instead of being
            // replaced by one that can read nothing.
            byte[] key = key(false);
            if (key == null) {
                throw unreadable(name, null);
            }
            // doFinal checks the tag, so a wrong key or an altered value throws
            // AEADBadTagException rather than returning garbage.
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, NONCE_BYTES))
                    .doFinal(in, NONCE_BYTES, in.length - NONCE_BYTES);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException | IOException e) {
            throw unreadable(name, e);
        }
    }

    private static SecretException unreadable(String name, Exception cause) {
        return new SecretException("The saved password of connection [" + name
                + "] cannot be read here. It was saved on another machine or user account, "
                + "or it has been changed since.\n\nSave it again with  login,  or with  "
                + "connection add --name " + name + " ... --password-file <file>.", cause);
    }

    private static Cipher cipher(int mode, byte[] key, byte[] nonce) throws GeneralSecurityException {
        // A new Cipher is made for each call, because a Cipher holds state and is not thread-safe.
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
        return c;
    }

    /** The key, made first when asked to; null when there is none and none was to be made. */
    private static byte[] key(boolean make) throws IOException {
        Path path = keyPath();
        if (Files.exists(path)) {
            // The file is read as it is. A length AES does not take fails later as a
            // GeneralSecurityException from cipher.
            return Files.readAllBytes(path);
        }
        if (!make) {
            return null;
        }
        Files.createDirectories(path.getParent());
        byte[] fresh = new byte[KEY_BYTES];
        RANDOM.nextBytes(fresh);
        // The temp file sits in the same directory, so the move stays on one file system.
        Path temp = Files.createTempFile(path.getParent(), "connections", ".tmp");
        try {
            try {
                // Permissions are set before the key is written, so the key bytes never sit in a
                // file with wider access on POSIX systems.
                Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException notPosix) {
                // Left as created where there are no POSIX permissions.
            }
            Files.write(temp, fresh);
            // Not replacing: another process that made the key first wins, and its key is used.
            Files.move(temp, path);
            return fresh;
        } catch (FileAlreadyExistsException raced) {
            return Files.readAllBytes(path);
        } finally {
            // After a successful move the temp file is already gone, so this only cleans up after
            // a failure.
            Files.deleteIfExists(temp);
        }
    }

    private static Path keyPath() {
        return FdbcConstants.configDir().resolve(KEY_FILE);
    }

    /** A password that cannot be kept or read back, message ready to print. */
    public static class SecretException extends Exception {
        private static final long serialVersionUID = 1L;

        SecretException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
