package com.fenvenex.utilities.parser.rest.impl;

/**
 * Credentials for a RestParser call; getCredentials gives the value of the Authorization header.
 */
public abstract class absRestCredentials {

    private int type;

    /**
     * Each subclass passes its own type code, which cannot change after construction.
     */
    public absRestCredentials( int type) {
        this.type = type;
    }

    public abstract String getCredentials();

}
