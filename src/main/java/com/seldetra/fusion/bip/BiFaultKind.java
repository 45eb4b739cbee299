package com.seldetra.fusion.bip;

/**
 * The meaning of a BI Publisher fault, stated in terms the caller acts on. Decided from the fault
 * text by {@link BiFault}, not from the HTTP status.
 */
public enum BiFaultKind {
    /** No fault: the response succeeded. */
    NONE,
    /**
     * The principal could not sign in &mdash; fault text such as
     * {@code Invalid username or Password} (SOAP) or {@code failed to log into BI Publisher} (REST).
     */
    AUTHENTICATION,
    /** HTTP 401/403 with no fault detail &mdash; the offered credential was refused. */
    UNAUTHORIZED,
    /**
     * The request is missing the user id or password it requires &mdash; fault text such as
     * {@code UserID is null or empty}. Not a privilege problem.
     */
    CREDENTIALS_MISSING,
    /**
     * The account reaches BI Publisher but lacks rights &mdash; {@code Security violation}, or an
     * access / authorization / permission denial.
     */
    PRIVILEGE,
    /** Something the operation depended on was not found ({@code does not exist}, {@code not found}). */
    NOT_FOUND,
    /** The running principal may not run the report &mdash; {@code permission to run the report}. */
    RUN_DENIED_OR_MISSING,
    /** An object already exists &mdash; {@code DuplicateResourceException}. Benign for an idempotent create. */
    ALREADY_EXISTS,
    /** A fault with text, but not one of the known shapes. The text is kept and shown verbatim. */
    UNKNOWN
}
