package com.seldetra.fusion.bip;

import com.seldetra.core.err.FdbcError;
import com.seldetra.core.log.FdbcLog;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The self-installer for the BI Publisher reporting objects.
 *
 * <p>{@link BootstrapService#ensureUsable()} probes first: a principal that can already run the
 * report skips the install. Otherwise it creates the folder, uploads the data model and the report,
 * and probes again to verify. Every step classifies its own fault (see {@link BiFaultKind}).
 */
public class BootstrapService {

    private static final Logger LOG = FdbcLog.of(BootstrapService.class);

    private final BiCatalogClient client;

    /** Upload payloads for the data model and the report. */
    private final String dataModelPayload;   // .xdmz
    private final String reportPayload;      // .xdoz

    static final String PROBE_SQL = "select 1 as fdbc_probe from dual";

    public BootstrapService(BiCatalogClient client, String xdmzBase64, String xdozBase64) {
        this.client = client;
        this.dataModelPayload = xdmzBase64;
        this.reportPayload = xdozBase64;
    }

    public BootstrapResult ensureUsable() {
        BiResponse probe;
        try {
            // The probe runs a trivial query through the report itself. If it succeeds, the
            // folder, the data model and the report all exist and this identity can run them, so
            // the install is skipped.
            probe = client.runQuery("/Custom/FenveNex/Data Query.xdo", PROBE_SQL, "xml");
        } catch (IOException e) {
            // The fault is null because no response was received; the message carries the
            // exception text instead.
            return failure("contact BI Publisher on this Fusion instance", null,
                    FdbcError.BIP_UNREACHABLE.with(String.valueOf(e)).message());
        }

        if (probe.isSuccess()) {
            LOG.fine("probe query succeeded; reporting objects already usable");
            return new BootstrapResult(BootstrapResult.Status.ALREADY_USABLE, null, null, probe.fault());
        }

        // A credential failure is not an install case: report and stop.
        if (probe.fault().kind() == BiFaultKind.AUTHENTICATION) {
            return credentials(probe.fault());
        }

        // Refused or missing credentials: the message depends on whether a token was used.
        if (probe.fault().kind() == BiFaultKind.UNAUTHORIZED) {
            // An HTTP 401 or 403 reads differently depending on whether the client sent a token or
            // a user name and password.
            return client.usesToken() ? tokenNotAccepted(probe.fault()) : credentials(probe.fault());
        }
        if (probe.fault().kind() == BiFaultKind.CREDENTIALS_MISSING) {
            // Missing credentials with a password-based client lead to a can't-deploy message,
            // since an install would send the same empty identity.
            return client.usesToken() ? tokenNotAccepted(probe.fault()) : tokenCannotDeploy(probe.fault());
        }

        // Installing cannot cure a privilege fault on the run, so report it here.
        if (probe.fault().kind() == BiFaultKind.PRIVILEGE) {
            // The probe kinds not handled above (NOT_FOUND, RUN_DENIED_OR_MISSING, UNKNOWN) are
            // taken as a possibly missing install and go on to the install steps.
            return privilege("run the Fusion DB Connect report", probe.fault(), BiFault.Doing.RUNNING);
        }

        LOG.log(Level.FINE, "probe query failed ({0}); attempting install", probe.fault().kind());

        BootstrapResult r;
        // The steps run in dependency order: the folder must exist before the model is uploaded,
        // and the model before the report that references it. The first step that returns a result
        // stops the install.
        if ((r = attempt("create the reporting folder /Custom/FenveNex",
                () -> client.createFolder("/Custom/FenveNex"))) != null) {
            return r;
        }
        if ((r = attempt("upload the reporting data model",
                () -> client.uploadObject("/Custom/FenveNex/FENVENEX_GENERIC_QUERY_DM.xdm", "xdmz", dataModelPayload))) != null) {
            return r;
        }
        if ((r = attempt("upload the reporting definition",
                () -> client.uploadObject("/Custom/FenveNex/Data Query.xdo", "xdoz", reportPayload))) != null) {
            return r;
        }

        // Confirm, rather than assume, that the install took.
        BiResponse verify;
        try {
            verify = client.runQuery("/Custom/FenveNex/Data Query.xdo", PROBE_SQL, "xml");
        } catch (IOException e) {
            return failure("verify the reporting objects", null,
                    FdbcError.BIP_INSTALLED_NOT_VERIFIED.with(String.valueOf(e)).message());
        }
        if (verify.isSuccess()) {
            LOG.fine("reporting objects installed and verified");
            return new BootstrapResult(BootstrapResult.Status.INSTALLED, null, null, verify.fault());
        }
        // Installed but still not runnable by this identity: a privilege gap, not a broken install.
        if (verify.fault().kind() == BiFaultKind.PRIVILEGE
                || verify.fault().kind() == BiFaultKind.RUN_DENIED_OR_MISSING) {
            return privilege("run the Fusion DB Connect report", verify.fault(), BiFault.Doing.RUNNING);
        }
        return failure("verify the reporting objects", verify.fault(),
                verify.fault().userMessage("verify the reporting objects"));
    }

    /**
     * Runs one install step. Returns null when the response is acceptable (the caller goes on),
     * otherwise the result to report.
     */
    private BootstrapResult attempt(String step, Call call) {
        BiResponse r;
        try {
            r = call.run();
        } catch (IOException e) {
            return failure(step, null, FdbcError.BIP_UNREACHABLE.with(String.valueOf(e)).message());
        }
        // Whether an already-existing object counts as acceptable is decided by the response type;
        // if it does, re-running the install over an existing catalog goes on to the next step.
        if (r.isAcceptable()) {
            LOG.log(Level.FINE, "{0}: {1}", new Object[] { step, r.fault().kind() });
            return null;
        }
        switch (r.fault().kind()) {
            // Creating a catalog object without the grant to do so.
            case PRIVILEGE:
                return privilege(step, r.fault(), BiFault.Doing.CREATING);
            // A credential fault is not an install case.
            case AUTHENTICATION:
                return credentials(r.fault());
            case CREDENTIALS_MISSING:
                // During install, missing credentials are reported as a deploy problem whether or
                // not a token is in use, unlike the probe.
                return tokenCannotDeploy(r.fault());
            default:
                // Covers NOT_FOUND, UNAUTHORIZED and UNKNOWN; the fault text is included in the
                // message through userMessage.
                return failure(step, r.fault(), r.fault().userMessage(step));
        }
    }

    private BootstrapResult privilege(String step, BiFault fault, BiFault.Doing doing) {
        return new BootstrapResult(BootstrapResult.Status.BLOCKED_BY_PRIVILEGE,
                fault.userMessage(step, doing), step, fault);
    }

    private BootstrapResult credentials(BiFault fault) {
        return new BootstrapResult(BootstrapResult.Status.BLOCKED_BY_CREDENTIALS,
                fault.userMessage("sign in to BI Publisher"), "authenticate", fault);
    }

    /** A token was used and BI Publisher would not accept it for running the report. */
    private BootstrapResult tokenNotAccepted(BiFault fault) {
        return new BootstrapResult(BootstrapResult.Status.BLOCKED_BY_CREDENTIALS,
                FdbcError.BIP_TOKEN_NOT_ACCEPTED.said(fault.faultString()).message("run the Fusion DB Connect report"),
                "authenticate", fault);
    }

    /** The credentials in hand cannot deploy the reporting catalog. */
    private BootstrapResult tokenCannotDeploy(BiFault fault) {
        return new BootstrapResult(BootstrapResult.Status.BLOCKED_BY_CREDENTIALS,
                fault.userMessage("deploy the reporting catalog"),
                "deploy the reporting catalog", fault);
    }

    private BootstrapResult failure(String step, BiFault fault, String message) {
        return new BootstrapResult(BootstrapResult.Status.FAILED, message, step, fault);
    }

    private interface Call {
        BiResponse run() throws IOException;
    }
}
