// Stand-in for the outside library oracle.security.restsec.jwt, which is not publicly available.
// Only the members the driver calls are here.
package oracle.security.restsec.jwt;

/**
 * Raised when the signature over a token cannot be made.
 */
public class SigningException extends JwtException {

	public SigningException(String a_message, Throwable a_throwable) {
		super(a_message, a_throwable);
	}
}
