/*
 * Builds a signed JWT from PEM text so callers can present it when connecting. It parses the
 * public certificate first, fills the token's header fields, claims and a one-hour validity
 * window, then reads an RSA private key from PEM and signs with it. Any failure along the way is
 * logged through hackLog and rethrown as a ConnectException that carries only the original
 * message, so callers handle a single checked exception type.
 */
package com.lorrevex.cloudjdbc.coreutil;

import com.lorrevex.cloudjdbc.logging.hackLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.ConnectException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import oracle.security.restsec.jwt.JwtException;
import oracle.security.restsec.jwt.JwtToken;
import oracle.security.restsec.jwt.SigningException;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

public class JWTGenerator {
	
	public String generateToken(String issuer,
			String username,
			String privateCert,
			String publicCert,
			String certUUID,
			String fingerprint) throws ConnectException{
		
		// token lifetime: one hour
		int minutes = 60;
		// 60 * 60 * 1000 = 3,600,000 ms; this stays well within int range before widening to long.
		long timeout=(minutes*60)*1000;
        try {

            // getBytes uses the platform default charset, which is enough for ASCII PEM text; an
            // unparseable certificate raises CertificateException.
            ByteArrayInputStream inStream = new ByteArrayInputStream(publicCert.getBytes());
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate x509cert = (X509Certificate) cf.generateCertificate(inStream);

            JwtToken jwtToken = new JwtToken();
            jwtToken.setAlgorithm(JwtToken.SIGN_ALGORITHM.RS256.toString());
            jwtToken.setIssuer(issuer);
            jwtToken.setPrincipal(username);
            jwtToken.setType("JWT");

            //
            // A user may add custom attributes i.e. claims
            // The below call shows how simple it is
            //
            jwtToken.setClaimParameter("FenveNex", certUUID);
            jwtToken.setClaimParameter("cert", fingerprint);
            
            // Issue and expiry come from one clock reading, so expiry is exactly timeout after
            // issue.
            long nowMillis = System.currentTimeMillis();
            Date now = new Date(nowMillis);            
            jwtToken.setIssueTime(now);
            jwtToken.setExpiryTime(new Date(nowMillis + timeout));
            // The thumbprint comes from the parsed certificate, which is why the certificate is
            // parsed before anything else.
            jwtToken.setX509CertThumbprint(x509cert);    
            

            //
            // Read the key form memory
            //

            KeyFactory factory = KeyFactory.getInstance("RSA");            

            Reader keyReader = new StringReader(privateCert);
            PemReader pemReader = new PemReader(keyReader);
            // If the text holds no PEM block, readPemObject returns null and the next line throws;
            // the generic Exception handler catches that.
            PemObject pemObject = pemReader.readPemObject();
            byte[] content = pemObject.getContent();
            // The decoded bytes must be an unencrypted PKCS#8 key; other encodings make
            // generatePrivate throw InvalidKeySpecException.
            PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(content);

            RSAPrivateKey key = (RSAPrivateKey)factory.generatePrivate(privKeySpec);  
            
            
	          byte[] pkb = key.getEncoded();
	          PKCS8EncodedKeySpec kspec = new PKCS8EncodedKeySpec(pkb);
	          KeyFactory kf = KeyFactory.getInstance("RSA");
	          PrivateKey privateKey = kf.generatePrivate(kspec) ;
            
            
            
            // Returns the serialized, RS256-signed token.
            return jwtToken.signAndSerialize(privateKey);
            
            
        } catch(SigningException e) {
        	hackLog.write(e);
        	throw new ConnectException(e.getMessage());
        } catch (CertificateException e) {
        	hackLog.write(e);
        	throw new ConnectException(e.getMessage());
        } catch (JwtException e) {
        	hackLog.write(e);
        	throw new ConnectException(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
        	hackLog.write(e);
        	throw new ConnectException(e.getMessage());
        } catch (IOException e) {
        	hackLog.write(e);
        	throw new ConnectException(e.getMessage());
        } catch (InvalidKeySpecException e) {
        	hackLog.write(e);
        	throw new ConnectException(e.getMessage());
        } catch (Exception e) {
        	// Catches runtime failures, such as a null argument reaching getBytes.
        	hackLog.write(e);
        	throw new ConnectException(e.getMessage());
        }
        catch (Throwable e) {
        	// Only this last handler also prints to standard error before logging.
        	System.err.println(e.getMessage());
        	e.printStackTrace();
        	hackLog.write(e);
        	throw new ConnectException(e.getMessage());
        }
     
	}
	
}
