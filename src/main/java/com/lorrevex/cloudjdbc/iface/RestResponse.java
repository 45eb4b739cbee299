package com.lorrevex.cloudjdbc.iface;

import com.lorrevex.cloudjdbc.xml.Configuration;

import java.io.File;

/**
 * The answer to one call of ServiceUtil.
 */
public class RestResponse {

    /**
     * Plain public fields with no checks; nothing here fills them, so any may be null or 0.
     */
    public int code;
    public String uri;
    public String type;
    public String payload;
    public String message;
    public String errorMessage;
    /** OK, ERROR or EMPTY. */
    public String status;
    public String rawData;
    public Configuration responseData;
    public File dataFile;
}
