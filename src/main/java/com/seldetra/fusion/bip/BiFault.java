package com.seldetra.fusion.bip;

import com.seldetra.core.err.FdbcError;
import com.seldetra.core.util.Strings;
import com.seldetra.core.xml.XmlScan;

import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * What BI Publisher said when it didn&rsquo;t do what was asked &mdash; read from the SOAP fault
 * text or the HTTP status, classified into a {@link BiFaultKind}, and mapped to the sentence that
 * reaches the user.
 *
 * <p>Classification is by <em>phrase</em> in the fault text, over the wording of both the SOAP and
 * the REST surfaces, not by HTTP status.
 */
public final class BiFault {

    /** What the caller was trying to do when the fault arrived; it picks the message. */
    public enum Doing {
        /** Installing the reporting catalog (create folder, upload model, upload report). */
        CREATING,
        /** Running the report. */
        RUNNING
    }

    private final int httpStatus;
    private final String faultCode;
    private final String faultString;
    private final BiFaultKind kind;

    private BiFault(int httpStatus, String faultCode, String faultString, BiFaultKind kind) {
        this.httpStatus = httpStatus;
        this.faultCode = faultCode;
        this.faultString = faultString;
        this.kind = kind;
    }

    /** A response carrying no fault at all. */
    public static BiFault none(int httpStatus) {
        return new BiFault(httpStatus, null, null, BiFaultKind.NONE);
    }

    /**
     * Reads the fault out of a response body + status.
     *
     * <p>A {@code faultstring} wins; without one the {@code Text} element is used. With neither,
     * the status alone decides: 2xx is no fault, 401/403 is {@link BiFaultKind#UNAUTHORIZED}, and
     * anything else is {@link BiFaultKind#UNKNOWN}.
     */
    public static BiFault parse(int httpStatus, String body) {
        // Either SOAP element may be absent; a missing one is treated as empty by the checks
        // below, so a body with no fault markup falls through to the status rules.
        String faultString = XmlScan.text(body, "faultstring");
        String faultCode = XmlScan.text(body, "faultcode");
        // The faultstring is preferred; the Text element is read only when the faultstring is
        // empty, so a response carrying both is classified by the faultstring.
        String faultText = faultString;
        if (Strings.isEmpty(faultText)) {
            faultText = XmlScan.text(body, "Text");
        }

        // With no fault text at all, only the HTTP status is left to decide the kind.
        if (Strings.isEmpty(faultText)) {
            if (httpStatus >= 200 && httpStatus < 300) {
                return none(httpStatus);
            }
            // These statuses become UNAUTHORIZED rather than AUTHENTICATION because there is no
            // text to tell a bad password from a refused token.
            if (httpStatus == HttpURLConnection.HTTP_UNAUTHORIZED || httpStatus == HttpURLConnection.HTTP_FORBIDDEN) {
                return new BiFault(httpStatus, faultCode,
                        "Fusion refused the credential with HTTP " + httpStatus + " and no further detail.",
                        BiFaultKind.UNAUTHORIZED);
            }
            return new BiFault(httpStatus, faultCode,
                    "BI Publisher returned HTTP " + httpStatus + " with no fault detail.", BiFaultKind.UNKNOWN);
        }

        // The stored text is trimmed, but classification runs on the untrimmed text; the phrase
        // matching does not depend on surrounding whitespace.
        return new BiFault(httpStatus, faultCode, faultText.trim(), classify(faultText));
    }

    /**
     * Maps fault <em>text</em> to a kind, independent of HTTP status or surface. Order matters:
     * the credential, missing-credential and duplicate phrasings are checked before the privilege
     * and not-found ones.
     */
    static BiFaultKind classify(String faultString) {
        if (Strings.isEmpty(faultString)) {
            return BiFaultKind.NONE;
        }
        // Locale.ROOT keeps lower-casing stable whatever the default locale is, so every phrase
        // below must be written in lower case to match.
        String f = faultString.toLowerCase(Locale.ROOT);

        // --- the service user cannot sign in ---
        if (f.contains("invalid username or password")      // SOAP
                || f.contains("failed to log into bi publisher") // REST
                || f.contains("invalid credentials")
                || f.contains("authentication failed")) {
            return BiFaultKind.AUTHENTICATION;
        }

        // --- no identity to sign in as: a credentials problem, not a privilege one ---
        if (f.contains("empty userid") || f.contains("userid is null or empty") || f.contains("password is null or empty")) {
            return BiFaultKind.CREDENTIALS_MISSING;
        }

        // --- already exists: the benign create-if-absent case ---
        if (f.contains("duplicateresourceexception") || f.contains("already exist")) {
            return BiFaultKind.ALREADY_EXISTS;
        }

        // --- insufficient privilege ---
        if (f.contains("security violation")) {
            return BiFaultKind.PRIVILEGE;
        }

        // --- denied or missing on run ---
        if (f.contains("permission to run the report")) {
            return BiFaultKind.RUN_DENIED_OR_MISSING;
        }

        // --- access / authorization / permission denial without a "Security violation" wrapper ---
        if (f.contains("access denied") || f.contains("accesscontrolexception")
                || f.contains("not authorized")
                || f.contains("unauthorized") || f.contains("insufficient privilege")
                || f.contains("sufficient privileges") || f.contains("permission denied")
                || f.contains("no permission") || f.contains("does not have permission")
                || f.contains("forbidden")) {
            return BiFaultKind.PRIVILEGE;
        }

        // --- does not exist / not found ---
        if (f.contains("doesn't exist") || f.contains("does not exist") || f.contains("not found")) {
            return BiFaultKind.NOT_FOUND;
        }

        // The text is non-empty here; callers keep it verbatim as the message.
        return BiFaultKind.UNKNOWN;
    }

    public BiFaultKind kind() {
        return kind;
    }

    public String faultString() {
        return faultString;
    }

    public String faultCode() {
        return faultCode;
    }

    public int httpStatus() {
        return httpStatus;
    }

    public boolean isFailure() {
        return kind != BiFaultKind.NONE;
    }

    /**
     * True when the fault need not stop the caller: no fault, an object that already exists, one
     * that was not found, or a run that was denied or found nothing to run.
     */
    public boolean isBenign() {
        // PRIVILEGE, AUTHENTICATION, CREDENTIALS_MISSING, UNAUTHORIZED and UNKNOWN are never
        // benign.
        return kind == BiFaultKind.NONE
                || kind == BiFaultKind.NOT_FOUND
                || kind == BiFaultKind.ALREADY_EXISTS
                || kind == BiFaultKind.RUN_DENIED_OR_MISSING;
    }

    /** The user-facing message while creating &mdash; or null when there is no fault. */
    public String userMessage(String action) {
        return userMessage(action, Doing.CREATING);
    }

    /** The user-facing message for the given activity &mdash; or null when there is no fault. */
    public String userMessage(String action, Doing doing) {
        // The activity changes only the PRIVILEGE and RUN_DENIED_OR_MISSING mappings; every other
        // kind gives the same error whichever activity is passed.
        FdbcError e = error(doing);
        if (e == null) {
            return null;
        }
        // The fault text is attached to the error so the user sees what BI Publisher itself said
        // alongside the sentence for this step.
        return e.said(faultString).message(action);
    }

    /** The {@link FdbcError} for this fault &mdash; or null when it is not a failure. */
    public FdbcError error(Doing doing) {
        // NONE is the only kind that yields null; each failure kind maps to a non-null error.
        switch (kind) {
            case AUTHENTICATION:
                return FdbcError.FUSION_BAD_CREDENTIALS;
            case CREDENTIALS_MISSING:
                return FdbcError.BIP_NEEDS_A_PASSWORD;
            case UNAUTHORIZED:
                return FdbcError.BIP_TOKEN_NOT_ACCEPTED;
            case PRIVILEGE:
                return doing == Doing.RUNNING
                        ? FdbcError.BIP_CANNOT_RUN : FdbcError.BIP_CANNOT_CREATE;
            case RUN_DENIED_OR_MISSING:
                return doing == Doing.RUNNING
                        ? FdbcError.BIP_CANNOT_RUN : FdbcError.BIP_RUN_DENIED_OR_MISSING;
            case NONE:
                return null;
            case NOT_FOUND:
            case ALREADY_EXISTS:
            case UNKNOWN:
            default:
                return FdbcError.BIP_UNKNOWN_FAULT;
        }
    }

    @Override
    public String toString() {
        return "BiFault[" + kind + ", http=" + httpStatus
                + (faultString == null ? "" : ", \"" + faultString + "\"") + "]";
    }
}
