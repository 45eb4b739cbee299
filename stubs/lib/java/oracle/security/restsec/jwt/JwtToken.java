// Stand-in for the outside library oracle.security.restsec.jwt, which is not publicly available.
// Only the members the driver calls are here: a small RS256 (SHA256withRSA) signer on the JDK.
package oracle.security.restsec.jwt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

/**
 * A JSON Web Token: header and claims, serialised as base64url(header).base64url(claims).signature
 * without padding.
 */
public class JwtToken {

	public enum SIGN_ALGORITHM {
		RS256
	}

	private final Map<String, Object> header = new LinkedHashMap<>();
	private final Map<String, Object> claims = new LinkedHashMap<>();
	private X509Certificate thumbprintCert;

	public void setAlgorithm(String a_algorithm) {
		header.put("alg", a_algorithm);
	}

	public void setType(String a_type) {
		header.put("typ", a_type);
	}

	public void setIssuer(String a_issuer) {
		claims.put("iss", a_issuer);
	}

	public void setPrincipal(String a_principal) {
		claims.put("prn", a_principal);
	}

	public void setClaimParameter(String a_name, Object a_value) {
		claims.put(a_name, a_value);
	}

	// times are carried as seconds since the epoch
	public void setIssueTime(Date a_time) {
		claims.put("iat", a_time.getTime() / 1000);
	}

	public void setExpiryTime(Date a_time) {
		claims.put("exp", a_time.getTime() / 1000);
	}

	// the header's x5t is the base64url SHA-1 digest of the certificate's DER encoding
	public void setX509CertThumbprint(X509Certificate a_cert) {
		thumbprintCert = a_cert;
	}

	public String signAndSerialize(PrivateKey a_key) throws SigningException, JwtException {
		if (!SIGN_ALGORITHM.RS256.toString().equals(header.get("alg"))) {
			throw new JwtException("Unsupported signing algorithm: " + header.get("alg"));
		}
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		try {
			if (thumbprintCert != null) {
				byte[] digest = MessageDigest.getInstance("SHA-1").digest(thumbprintCert.getEncoded());
				header.put("x5t", b64.encodeToString(digest));
			}
		} catch (GeneralSecurityException e) {
			throw new JwtException(e.getMessage(), e);
		}
		String body = b64.encodeToString(toJson(header).getBytes(StandardCharsets.UTF_8)) + "."
				+ b64.encodeToString(toJson(claims).getBytes(StandardCharsets.UTF_8));
		try {
			Signature signer = Signature.getInstance("SHA256withRSA");
			signer.initSign(a_key);
			signer.update(body.getBytes(StandardCharsets.US_ASCII));
			return body + "." + b64.encodeToString(signer.sign());
		} catch (GeneralSecurityException e) {
			throw new SigningException(e.getMessage(), e);
		}
	}

	private static String toJson(Map<String, Object> a_values) {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		for (Map.Entry<String, Object> entry : a_values.entrySet()) {
			Object value = entry.getValue();
			if (value == null) {
				builder.addNull(entry.getKey());
			} else if (value instanceof Number) {
				builder.add(entry.getKey(), ((Number) value).longValue());
			} else if (value instanceof Boolean) {
				builder.add(entry.getKey(), (Boolean) value);
			} else {
				builder.add(entry.getKey(), value.toString());
			}
		}
		return builder.build().toString();
	}
}
