package standin;

/**
 * Stand-in for the two licence services, which here always refuse: the driver's activation service
 * ({@code https://activation.example/api/...}: activate, information, refresh, accounts) and the older driver's
 * licence service ({@code https://prod.fenvenex.com/api/authenticate}); the activation host's library, history and
 * support paths are {@link LibraryAndSupport}'s. Every
 * request, whatever its path or body, is answered 403 with the error body its client reads: the activation
 * service's {@code {"error":"...","message":"..."}}, the older service's {@code {"status":"...","message":"..."}}.
 * Nothing is ever licensed through it.
 */
final class LicenceServices {

    static final String ACTIVATION_HOST = "activation.example";
    static final String LEGACY_HOST = "prod.fenvenex.com";

    private LicenceServices() {
    }

    static StandIn.Reply refuse(String host) {
        String json = host.equals(ACTIVATION_HOST)
                ? "{\"error\":\"refused\",\"message\":\"The licence service refused this request.\"}"
                : "{\"status\":\"RES_REFUSED\",\"message\":\"The licence service refused this licence.\"}";
        return new StandIn.Reply(403, "application/json", json);
    }
}
