package com.seldetra.fusion.bip;

/**
 * What {@link BootstrapService#ensureUsable()} found: whether the reporting objects can be used,
 * and when not, what stopped them, in which step, with BI Publisher's fault.
 */
public final class BootstrapResult {

    /** How the bootstrap ended. */
    public enum Status {
        /** The report ran at the first try. */
        ALREADY_USABLE,
        /** The objects were installed and the report then ran. */
        INSTALLED,
        /** The credentials were refused, or cannot do what was needed. */
        BLOCKED_BY_CREDENTIALS,
        /** Signed in, but without the right to run or to create the objects. */
        BLOCKED_BY_PRIVILEGE,
        /** Anything else: unreachable, an unknown fault, an install that would not verify. */
        FAILED
    }

    private final Status status;
    private final String message;
    private final String failedOperation;
    private final BiFault fault;

    /**
     * No check ties the arguments to the status, so message and failedOperation are null for a
     * usable result only when the caller passes null.
     */
    public BootstrapResult(Status status, String message, String failedOperation, BiFault fault) {
        this.status = status;
        this.message = message;
        this.failedOperation = failedOperation;
        this.fault = fault;
    }

    /** True when queries can run: already usable, or installed now. */
    public boolean isUsable() {
        // Only these two statuses count as usable. BLOCKED_BY_CREDENTIALS, BLOCKED_BY_PRIVILEGE
        // and FAILED all give false.
        return status == Status.ALREADY_USABLE || status == Status.INSTALLED;
    }

    public Status status() {
        return status;
    }

    /** The sentence for the user; null when usable. */
    public String message() {
        return message;
    }

    /** The step that failed; null when usable. */
    public String failedOperation() {
        return failedOperation;
    }

    /** BI Publisher's fault, or null when no answer came. */
    public BiFault fault() {
        return fault;
    }
}
