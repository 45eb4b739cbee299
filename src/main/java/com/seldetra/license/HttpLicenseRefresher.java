package com.seldetra.license;

import com.seldetra.FdbcConstants;
import com.seldetra.core.util.Json;
import com.seldetra.core.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Renews the token at the licence service's {@code /api/refresh}: the token, this machine's
 * fingerprint, this release and the pods seen go up, a fresh token comes back.
 */
public final class HttpLicenseRefresher implements LicenseManager.Refresher {

    @Override
    public String refresh(String token) throws IOException {
        List<String> pods = new ArrayList<>();
        for (String host : PodsSeen.hosts()) {
            // Each host is quoted on its own, so the pods go up as a JSON array of strings.
            pods.add(Json.quote(host));
        }
        ActivationClient.Raw answer = ActivationClient.postRaw(FdbcConstants.REFRESH_URI, Json.object("token", token,
                "fingerprint", MachineFingerprint.get(), "version", FdbcConstants.VERSION, "pods", Json.array(pods)));
        // A 2xx answer with a blank or missing token is refused too, so the caller never saves an
        // empty token.
        String fresh = answer.ok() ? Strings.trimToNull(answer.field("token")) : null;
        if (fresh == null) {
            throw new IOException(answer.ok() ? "The licence service sent no token." : answer.said());
        }
        return fresh;
    }
}
