package com.seldetra.core.net;

import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;

/**
 * Stops the operating system from showing a credential dialog.
 *
 * <p>This connector sends its own credentials and never asks the system for
 * them, so the connection gets an authenticator that supplies none.
 */
public final class NoPrompt {

    /**
     * Returning null supplies no credentials, so no dialog is shown and the server's challenge
     * reaches the caller unanswered.
     */
    private static final Authenticator SILENT = new Authenticator() {
        @Override protected PasswordAuthentication getPasswordAuthentication() {
            return null;
        }
    };

    private NoPrompt() { }

    public static void on(HttpURLConnection connection) {
        // A null connection is ignored rather than raising.
        if (connection == null) return;
        try {
            connection.setAuthenticator(SILENT);
        } catch (UnsupportedOperationException
                | IllegalArgumentException
                | LinkageError ignored) {
            // A connection that cannot carry an authenticator cannot prompt
            // either, so there is nothing left to silence.
        }
    }
}
