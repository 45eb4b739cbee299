package standin;

import java.util.Locale;

/**
 * Stand-in for the sign-in pages in front of a Fusion pod, as the older driver's address check
 * (StfwFusionURLUtil.normalizeURL) reads them:
 * <ul>
 * <li>on the pod's sign-in host, {@code login-<pod host>}, any page: the single sign-on page, offering "Company
 * Single Sign-On" or a Fusion user and password;</li>
 * <li>on the pod host, its application pages ({@code /}, {@code /fscmUI/...}, {@code /hcmUI/...}) without a session:
 * the pod's own sign-in form, with links to the pod's forgot-password page and, after it, Oracle's privacy policy.</li>
 * </ul>
 */
final class SignInPage {

    static final String LOGIN_PREFIX = "login-";

    private SignInPage() {
    }

    /** Whether a GET of this host and path is answered here. */
    static boolean serves(String host, String path) {
        return host.startsWith(LOGIN_PREFIX) || path.equals("/") || path.matches("/\\w+UI(/.*)?");
    }

    static StandIn.Reply answer(String host) {
        boolean login = host.startsWith(LOGIN_PREFIX);
        String pod = login ? host.substring(LOGIN_PREFIX.length()) : host;
        String html = "<!DOCTYPE html>\n<html lang=\"en\">\n<head><meta charset=\"utf-8\"><title>Sign In</title></head>\n<body>\n"
                + "<h1>Oracle Applications Cloud</h1>\n<p>" + pod.toUpperCase(Locale.ROOT) + "</p>\n"
                + (login ? "<p><a href=\"https://" + host + "/oamfed/sso\">Company Single Sign-On</a></p>\n<p>or</p>\n" : "")
                + "<form method=\"post\" action=\"https://" + host + "/oam/server/auth_cred_submit\">\n"
                + "<p>User ID <input name=\"username\"></p>\n<p>Password <input type=\"password\" name=\"password\"></p>\n"
                + "<p><button>Sign In</button></p>\n</form>\n"
                + "<p><a href=\"https://" + pod + "/hcmUI/faces/ForgotPassword\">Forgot Password</a></p>\n"
                + "<p><a href=\"https://www.oracle.com/legal/privacy/\">Privacy Policy</a></p>\n</body>\n</html>\n";
        return new StandIn.Reply(200, "text/html;charset=UTF-8", html);
    }
}
