package com.fenvenex.utilities.parser.rest.impl;

import java.util.LinkedHashMap;

/**
 * Request headers for a RestParser call, sent in the order they were put.
 */
public class RestCallProperties extends LinkedHashMap<String, String> {
    /**
     * LinkedHashMap is Serializable, so the subclass fixes its own stream version.
     */
    private static final long serialVersionUID = 1L;
}
