package com.fenvenex.utilities;

import com.lorrevex.cloudjdbc.logging.hackLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class StfwFusionURLUtil {

	public static String normalizeURL(String location) {
		try {
			
	    	String actualURL = location;
	    	hackLog.write("normalizeURL : " + location);
	        if(!location.startsWith("https://")){
	           hackLog.write(location);
	           // Removes every slash, not only a trailing one, so a value such as host/path
	           // becomes hostpath.
	           location = location.replace("/","");
	           return location;
	        }
	        try {
	            // Replaces the cookie handler for the whole JVM on every https call, using a
	            // manager that accepts all cookies.
	            CookieHandler.setDefault( new CookieManager( null, CookiePolicy.ACCEPT_ALL ) );
	            URL url = new URL(location);
	            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
	  
	            // The flag is static, so it sets redirect following for the HttpURLConnection
	            // class as a whole, not just this connection.
	            HttpURLConnection.setFollowRedirects(true);

	            int responseCode = connection.getResponseCode();
	            if (responseCode == HttpURLConnection.HTTP_OK) {
	            	BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	                String inputLine;
	                StringBuilder response = new StringBuilder();
	  
	                while ((inputLine = in.readLine()) != null) {
	                    response.append(inputLine);
	                }
	                in.close();
	                // The body is lowercased, so the forgotpassword and href searches below match
	                // any case, and a host taken from it comes back lowercase.
	                String result = response.toString().toLowerCase();	                
	             
	                //A single sign-on page: take the host from the login URL
	                if(result.toUpperCase().contains("Single Sign-On".toUpperCase())){
	                	if(location.startsWith("https://login-")){
	                		// Keeps the text after the prefix up to the first slash; a sign-on
	                		// page reached from any other address returns the full location
	                		// unchanged.
	                		location = location.substring("https://login-".length());
	                		if(location.indexOf("/") >= 0) location = location.substring(0, location.indexOf("/"));
	                	}
	                	return location;
	                }
	                //Found the loader page. Look at the sub href
	                int fploc = result.indexOf("forgotpassword");
	                // Takes the text between the last "href" before "forgotpassword" and
	                // "forgotpassword", then cuts it to the host before any port or path.
	                int lasthrf = result.lastIndexOf("href", fploc);
	                if(fploc != -1 && lasthrf != -1){
	                	actualURL = result.substring(lasthrf,fploc);
	                	actualURL = actualURL.replace("https://", "");
	                	// Drops the text up to and including the first double quote, leaving the
	                	// link target.
	                	actualURL = actualURL.substring(actualURL.indexOf("\"")+1);
	                	if(actualURL.indexOf(":") >0) actualURL = actualURL.substring(0,actualURL.indexOf(":"));
	                	if(actualURL.indexOf("/") >0) actualURL = actualURL.substring(0,actualURL.indexOf("/"));
	                	hackLog.write(actualURL);
	                	return actualURL;
	                } 
	                int httploc = location.indexOf("https://") + "https://".length();
	                actualURL = location.substring(httploc);
	                int httpend = actualURL.indexOf("/");
	                if(httpend >= 0) actualURL = actualURL.substring(0,httpend);
	                
	                if(actualURL.toLowerCase().contains("login")){
	                	actualURL = null;
	                }
	                	                
	                return actualURL;
	            } else {
	            	hackLog.write("Error: " + responseCode);
	            }
	        } catch (MalformedURLException e) {
	        	hackLog.write(e.getMessage());
	        	hackLog.write(e);
	        } catch (IOException e) {
	        	hackLog.write(e.getMessage());
	        	hackLog.write(e);
	        }
	        return location;
       } 
       catch (Exception e) {
         hackLog.write(e.getMessage());
         return null;
       }
    }
}
