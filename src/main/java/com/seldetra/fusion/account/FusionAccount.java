package com.seldetra.fusion.account;

/**
 * A Fusion pod this licence signs on to with a certificate, as the licence service issues it:
 * the certificate and its private key (PEM, or base-64 of the PEM), the fingerprint and the
 * certificate's id, which go into the token Fusion is sent.
 */
public record FusionAccount(String shortName, String host, String publicCert, String privateCert,
        String fingerprint, String certUuid) {

    /** Leaves the key and the certificate out, so an account can be logged. */
    @Override
    public String toString() {
        // Only these two fields are ever printed; the fingerprint and certificate id stay out as
        // well.
        return "FusionAccount[" + shortName + ", " + host + "]";
    }
}
