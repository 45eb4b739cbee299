package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the identity domain in front of a Fusion pod, as far as the driver's OAuth device sign-in
 * (RFC 8628) needs it, answered on every pod host under the identity domain's paths:
 * <ul>
 * <li>{@code POST /oauth2/v1/device} (client_id, scope): a device code, a user code, the page to enter it on;</li>
 * <li>{@code GET /ui/v1/device}: that page, a plain form asking for the user code and a Fusion user and password;
 * {@code POST /ui/v1/device} approves the code for that user when the password is right;</li>
 * <li>{@code POST /oauth2/v1/token}: for grant_type device_code, {@code authorization_pending} until the code is
 * approved, then an access token and a refresh token; for grant_type refresh_token, a new access token.</li>
 * </ul>
 * Any client id is taken. Access tokens are kept here and BI Publisher ({@link BiPublisher#bearerUser}) takes them
 * as their user; nothing expires while the stand-in runs.
 */
final class SignIn {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final FusionDatabase db;
    /** Device code to the user who approved it ("" while pending), and user code to device code. */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final Map<String, String> userCodes = new ConcurrentHashMap<>();
    /** Access and refresh tokens to their user. */
    private final Map<String, String> access = new ConcurrentHashMap<>();
    private final Map<String, String> refresh = new ConcurrentHashMap<>();

    SignIn(FusionDatabase db) {
        this.db = db;
    }

    /** The user an access token was issued to, or null. */
    String userOf(String token) {
        return access.get(token);
    }

    /** The answer on one of the sign-in paths, or null for any other path. */
    StandIn.Reply answer(String host, String method, String path, String body) {
        Map<String, String> form = form(body);
        switch (method + " " + path) {
            case "POST /oauth2/v1/device": {
                String device = token();
                String user = String.format("%08X", RANDOM.nextInt());
                devices.put(device, "");
                userCodes.put(user, device);
                // The interval is never enforced here: polling faster still gets
                // authorization_pending, never the slow_down error that an RFC 8628 server sends.
                return json(200, "{\"device_code\":\"" + device + "\",\"user_code\":\"" + user + "\",\"verification_uri\":\"https://"
                        + host + "/ui/v1/device\",\"expires_in\":600,\"interval\":1}");
            }
            case "GET /ui/v1/device":
                return page("Enter the code shown to you, and sign in.");
            case "POST /ui/v1/device": {
                String device = userCodes.get(String.valueOf(form.get("user_code")).trim().toUpperCase(Locale.ROOT));
                if (device == null) {
                    return page("That code is not known.");
                }
                try {
                    FusionDatabase.User user = db.signIn(String.valueOf(form.get("username")), String.valueOf(form.get("password")));
                    if (user == null) {
                        return page("Invalid username or password.");
                    }
                    devices.put(device, user.name());
                } catch (java.sql.SQLException e) {
                    return page(e.getMessage());
                }
                return page("Signed in. You may close this page.");
            }
            case "POST /oauth2/v1/token":
                return grant(form);
            default:
                return null;
        }
    }

    private StandIn.Reply grant(Map<String, String> form) {
        String user;
        if ("refresh_token".equals(form.get("grant_type"))) {
            user = refresh.get(String.valueOf(form.get("refresh_token")));
        } else if ("urn:ietf:params:oauth:grant-type:device_code".equals(form.get("grant_type"))) {
            user = devices.get(String.valueOf(form.get("device_code")));
            if ("".equals(user)) {
                return json(400, "{\"error\":\"authorization_pending\"}");
            }
            devices.remove(String.valueOf(form.get("device_code")));
        } else {
            return json(400, "{\"error\":\"unsupported_grant_type\"}");
        }
        if (user == null) {
            return json(400, "{\"error\":\"invalid_grant\",\"error_description\":\"The code or token is not known.\"}");
        }
        String token = token();
        access.put(token, user);
        String renewal = form.containsKey("refresh_token") ? form.get("refresh_token") : token();
        refresh.put(renewal, user);
        return json(200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,"
                + "\"refresh_token\":\"" + renewal + "\",\"refresh_expires_in\":604800}");
    }

    private static StandIn.Reply page(String message) {
        String html = "<!DOCTYPE html><html><body><h1>Sign in</h1><p>" + FusionDatabase.escape(message) + "</p>"
                + "<form method=\"post\"><p>Code <input name=\"user_code\"></p><p>User <input name=\"username\"></p>"
                + "<p>Password <input type=\"password\" name=\"password\"></p><p><button>Approve</button></p></form></body></html>";
        return new StandIn.Reply(200, "text/html;charset=UTF-8", html);
    }

    private static StandIn.Reply json(int status, String json) {
        return new StandIn.Reply(status, "application/json", json);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String token() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
