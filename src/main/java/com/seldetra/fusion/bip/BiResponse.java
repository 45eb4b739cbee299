package com.seldetra.fusion.bip;

/**
 * One answer of BI Publisher: the HTTP status, the SOAP body (unzipped), and the fault read from
 * them by {@link BiFault#parse}.
 */
public final class BiResponse {

    private final String body;
    private final BiFault fault;

    BiResponse(int httpStatus, String body) {
        this.body = body;
        // The fault is parsed once, here, so fault() is never null and the kind checks below need
        // no guard.
        this.fault = BiFault.parse(httpStatus, body);
    }

    /** True when BI Publisher did what was asked: no fault at all. */
    public boolean isSuccess() {
        // The comparison is by kind, so ALREADY_EXISTS is not success even though BiFault calls it
        // benign.
        return fault.kind() == BiFaultKind.NONE;
    }

    /**
     * True when an install step may go on: no fault, or the object is there already. Unlike
     * {@link BiFault#isBenign()}, a missing object or a refused run is not acceptable here.
     */
    public boolean isAcceptable() {
        return isSuccess() || fault.kind() == BiFaultKind.ALREADY_EXISTS;
    }

    /** The fault; of kind NONE on success, never null. */
    public BiFault fault() {
        return fault;
    }

    /** The SOAP body as text. */
    public String body() {
        return body;
    }
}
