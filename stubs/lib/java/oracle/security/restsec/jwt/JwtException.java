// Stand-in for the outside library oracle.security.restsec.jwt, which is not publicly available.
// Only the members the driver calls are here.
package oracle.security.restsec.jwt;

/**
 * Raised when a token cannot be built.
 */
public class JwtException extends Exception {

	public JwtException(String a_message) {
		super(a_message);
	}

	public JwtException(String a_message, Throwable a_throwable) {
		super(a_message, a_throwable);
	}
}
