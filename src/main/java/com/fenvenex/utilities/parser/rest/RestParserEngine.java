/*
 * REST parser engine that passes its parse type to the base engine; its parse override has an
 * empty body and reads nothing from the stream.
 */
package com.fenvenex.utilities.parser.rest;

import com.fenvenex.utilities.parser.table.absParserEngine;

import java.io.InputStream;

public class RestParserEngine extends absParserEngine {
    public RestParserEngine(int parseType) {
        super(parseType);
    }

    @Override
    public void parse(InputStream input) {

    }


}
