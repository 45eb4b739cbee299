package com.fenvenex.utilities.parser.rest.impl;

import com.fenvenex.utilities.Base64Util;

import java.nio.charset.StandardCharsets;

/**
 * HTTP basic authentication: "Basic " followed by base64 of user:password in UTF-8.
 */
public class RestBasicCredentials extends absRestCredentials {

    private String username;
    private String password;

    /**
     * Leaves username and password null until the setters are called.
     */
    public RestBasicCredentials( int type) {
        super(type);
    }

    public RestBasicCredentials( int type, String username, String password) {
        super(type);
        this.username = username;
        this.password = password;
    }

    public void setUsername( String username) {
        this.username = username;
    }

    public void setPassword( String password) {
        this.password = password;
    }

    @Override
    public String getCredentials() {
        // A null field is joined as the word null, because Java string concatenation turns null
        // into that text.
        byte[] authBytes = (username + ":" + password).getBytes(StandardCharsets.UTF_8);
        return "Basic " + new String(Base64Util.encode64(authBytes), StandardCharsets.US_ASCII);
    }
}
