package com.lorrevex.cloudjdbc.oracle;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Makes every later HTTPS connection of this JVM trust any certificate and host name; the BI
 * Publisher callers use it only when they are told to trust all certificates.
 */
public class OracleTrustAll
{
    /**
     * Changes defaults for the whole JVM: every HttpsURLConnection opened afterwards, not only
     * this driver's, accepts any certificate and host name, and nothing here restores the previous
     * defaults.
     */
    public static void setupTrustAll()
            throws NoSuchAlgorithmException, KeyManagementException
    {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[]
        {
            new X509TrustManager() 
            {
                @Override
                public X509Certificate[] getAcceptedIssuers() 
                {
                    return null;
                }
                
                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) 
                {
                    
                }
        
                // An empty body accepts every server chain, since an X509TrustManager rejects only
                // by throwing CertificateException.
                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) 
                {
                    
                }
            }
        };
 
        // Install the all-trusting trust manager
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, trustAllCerts, new SecureRandom());
        // Connections opened before this call keep their own factory and verifier.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
 
        // Create all-trusting host name verifier
        HostnameVerifier allHostsValid = new HostnameVerifier() 
        {
            @Override
            public boolean verify(String hostname, SSLSession session) 
            {
                return true;
            }
        };   
        
        // Install the all-trusting host verifier
        HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
    }
}
