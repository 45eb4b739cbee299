/*
 * Sends HTTPS requests to the single URL given at construction, applying the caller's request
 * properties and an Authorization header from the credentials object, and turns each reply into a
 * parser engine. makeCall handles GET and records lastCode and lastMessage; postCall handles POST,
 * DELETE and PATCH and records neither. Replies with a code of 300 or more, and successful DELETE
 * replies, become a small JSON document parsed by a JsonParserEngine. Other successful replies go
 * to handleResponse, which parses JSON content and then calls mergeTables to copy link hrefs from
 * a child links table into the parent rows as link_<name> values.
 */
package com.fenvenex.utilities.parser.rest.impl;

import com.fenvenex.utilities.FileUtils;
import com.fenvenex.utilities.StringUtil;
import com.fenvenex.utilities.exception.RestException;
import com.fenvenex.utilities.parser.ParserEngine;
import com.fenvenex.utilities.parser.json.JsonColumn;
import com.fenvenex.utilities.parser.json.JsonParserEngine;
import com.fenvenex.utilities.parser.table.TableParseException;
import com.fenvenex.utilities.parser.table.absParserEngine;
import com.fenvenex.utilities.parser.table.absRow;
import com.fenvenex.utilities.parser.table.absTable;
import com.lorrevex.cloudjdbc.logging.hackLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Issues HTTPS calls to one fixed URL and turns every reply into a parser engine, except a
 * successful reply that is not JSON, which gives null. Error replies
 * (code 300 or more) are wrapped as JSON of the form
 * {"Exception":{"XXERRORXX":"true","Message":...,"Code":...}}.
 */
public class RestParser {

    /**
     * Target of every request and never reassigned after construction; its protocol and host also
     * form the prefix that mergeTables strips from link hrefs.
     */
    private URL url;
    /**
     * Supplies the Authorization header value; both call methods dereference it, so it must be set
     * by a constructor or by setBasic before any call.
     */
    private absRestCredentials credentials;
    /**
     * lastCode and lastMessage hold the reply code and status message from the most recent
     * makeCall; postCall leaves both unchanged but falls back on lastMessage when it cannot read
     * an error body.
     */
    private int lastCode = 0;
    private String lastMessage = "";
    
    /**
     * Leaves credentials null, so setBasic has to run before makeCall or postCall.
     */
    public RestParser( URL url) {
        this.url = url;
    }

    public RestParser( URL url, absRestCredentials credentials) {
        this.url = url;
        this.credentials = credentials;
    }

    public RestParser( URL url, String username, String password) {
        this.url = url;
        this.setBasic( username, password);
    }

    //===================================================================
    public int getLastCode() {
        return lastCode;
    }

    public String getLastMessage() {
        return lastMessage;
    }


    /**
     * Replaces any existing credentials with new basic credentials holding this username and
     * password; the casts are needed because the field is typed as the abstract base.
     */
    public void setBasic( String username, String password) {

        credentials = new RestBasicCredentials(0);
        ((RestBasicCredentials) credentials).setUsername( username);
        ((RestBasicCredentials) credentials).setPassword( password);
    }

    //===================================================================
    public absParserEngine makeCall( String type, RestCallProperties properties) {
        // Applies the properties and the Authorization header, fetches the code for GET, wraps
        // error replies as JSON and passes successful ones to handleResponse.
        hackLog.write( this.getClass().getSimpleName() + ".makeCall: " + type + " [" + url.toString() + "]");

        absParserEngine responseData = null;
        try {

            System.out.println( "Making (" + type + ") call to (" + url + ")");
            HttpsURLConnection sslconn = (HttpsURLConnection) url.openConnection();

            for( String key: properties.keySet()) {
                sslconn.setRequestProperty( key, properties.get( key));
                System.out.println( "    Props " + key + " = " + properties.get( key));
            }

            // Set after the caller's properties, so it replaces any Authorization entry they
            // carried, because setRequestProperty overwrites a key that is already present.
            sslconn.setRequestProperty( "Authorization", credentials.getCredentials());

            // Only GET sets a method and fetches the code here; for any other type the code stays
            // 0, which the test below treats as success.
            int responseCode = 0;
            if( "GET".equalsIgnoreCase( type)) {
                sslconn.setRequestMethod("GET");
                responseCode = sslconn.getResponseCode();
            }

            Map<String, List<String>> respHeaders = sslconn.getHeaderFields();

            // Recorded before any body is read, so these values describe this call even if reading
            // the body later fails.
            lastCode = responseCode;
            lastMessage = sslconn.getResponseMessage();

            System.out.println("[" + responseCode + "] [" + sslconn.getResponseMessage() + "]");
            if( responseCode >= 300) {

                // Starts from the status message so the wrapped error still has text when no body
                // can be read.
                String response = lastMessage;

                //check for gzip
                if( respHeaders.containsKey("Content-Encoding") ) {
                    hackLog.write( this.getClass().getName() + ".postCall  [gzip]");
                    // Decompression happens only when the first Content-Encoding value is gzip;
                    // any other encoding, such as deflate, keeps the status message as the text.
                    if( "gzip".equalsIgnoreCase( respHeaders.get( "Content-Encoding").get(0))) {
                        try {
                            InputStream errorIn = sslconn.getErrorStream();
                            GZIPInputStream gzipInput = new GZIPInputStream(errorIn);

                            response = FileUtils.getStringFromInputStream(gzipInput);
                            hackLog.write( this.getClass().getName() + ".postCall  [" + response + "]");
                        } catch (Exception e) {
                            response = lastMessage;
                        }
                    }
                } else {

                    try {
                        InputStream errorIn = sslconn.getErrorStream();
                        // getErrorStream returns null when the server sent no error body; the
                        // fallback getInputStream throws for codes of 400 or more, and the catch
                        // below then keeps the status message.
                        if( errorIn == null) {
                            errorIn = sslconn.getInputStream();
                        }
                        response = FileUtils.getStringFromInputStream(errorIn);
                        hackLog.write( this.getClass().getName() + ".postCall Error [" + response + "]");
                    } catch (Exception e) {
                        response = lastMessage;
                    }
                }

                responseData = new JsonParserEngine( 1);
                // Quotes, braces and newlines are removed so the text can sit inside a JSON string
                // without ending it early; a body of {"error":"bad"} becomes error:bad.
                response = response.replace( "\"", "");
                response = response.replace( "{", "");
                response = response.replace( "}", "");
                response = response.replace( "\n", "  ");

                // A 404 reply with message Not Found and no readable body gives
                // {"Exception":{"XXERRORXX":"true","Message":"Not Found","Code":"404"}}, with the
                // code written as a string.
                String json = "{\"Exception\":{\"XXERRORXX\":\"true\",\"Message\":\"" + response + "\",\"Code\":\"" + responseCode + "\"}}";
                InputStream bodyStream = new ByteArrayInputStream(json.getBytes());
                responseData.parse(bodyStream);

            } else {
                // Success path: the raw body stream is handed over, and handleResponse returns
                // null unless a Content-Type value mentions JSON.
                InputStream responseIn = sslconn.getInputStream();
                responseData = handleResponse(responseIn, respHeaders, responseCode);
            }

        } catch (IOException e) {
            // Checked failures are rethrown unchecked, so makeCall declares no exceptions and the
            // caller receives no engine.
            throw new RuntimeException(e);
        } catch (TableParseException e) {
            throw new RuntimeException(e);
        }

        return responseData;
    }

    /**
     * Writes the payload for POST and PATCH, sends DELETE without a body, wraps codes of 300 or
     * more in the same shape as makeCall, turns a successful DELETE into a Delete document and
     * sends other successes to handleResponse.
     */
    public absParserEngine postCall( String type, String payload, RestCallProperties properties) throws RestException {
        absParserEngine responseData = null;

        try {
            hackLog.write( this.getClass().getSimpleName() + ".postCall: " + type
                    + " [" + url.toString() + "]");
            // The full payload goes to the log before the request is sent.
            hackLog.write( this.getClass().getSimpleName() + ": " + payload);

            HttpsURLConnection sslconn = (HttpsURLConnection) url.openConnection();

            for( String key: properties.keySet()) {
                sslconn.setRequestProperty( key, properties.get( key));
            }

            // Applied after the properties, so it overrides any Authorization value they set.
            sslconn.setRequestProperty( "Authorization", credentials.getCredentials());

            OutputStream out;
            OutputStreamWriter writer;
            // Cleared only for DELETE, whose reply is wrapped as a Delete document instead of
            // being parsed into tables.
            boolean isPayloadResponse = true;
            // Stays 0 for any type other than POST, DELETE or PATCH, and 0 takes the success
            // branch below.
            int responseCode = 0;

            if( "POST".equalsIgnoreCase( type)) {
                sslconn.setRequestMethod("POST");
                sslconn.setDoOutput(true);
                out = sslconn.getOutputStream();
                writer = new OutputStreamWriter(out);
                writer.write( payload);
                // Closing the writer before asking for the code means the whole payload has been
                // written; getResponseCode then waits for the reply.
                writer.close();
                out.close();

                responseCode = sslconn.getResponseCode();

            } else if( "DELETE".equalsIgnoreCase( type)) {
                sslconn.setRequestMethod("DELETE");
                responseCode = sslconn.getResponseCode();
                isPayloadResponse = false;

            } else if( "PATCH".equalsIgnoreCase( type)) {
                // HttpURLConnection rejects PATCH as a request method, so the request goes out as
                // POST with an override header naming PATCH for the server to apply.
                sslconn.setRequestMethod("POST");
                sslconn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                sslconn.setDoOutput(true);
                out = sslconn.getOutputStream();
                writer = new OutputStreamWriter(out);
                writer.write( payload);
                writer.close();
                out.close();

                responseCode = sslconn.getResponseCode();
                hackLog.write( this.getClass().getName() + ".postCall response code [" + responseCode + "]");

            }

            Map<String, List<String>> respHeaders = sslconn.getHeaderFields();

            System.out.println("[" + responseCode + "] [" + sslconn.getResponseMessage() + "]");
            if (responseCode >= 300) {

                // lastMessage is not refreshed in this method, so this fallback text is whatever
                // the last makeCall left, or the initial empty value if there was none.
                String response = lastMessage;

                //check for gzip
                if( respHeaders.containsKey("Content-Encoding") ) {
                    hackLog.write( this.getClass().getName() + ".postCall  [gzip]");
                    if( "gzip".equalsIgnoreCase( respHeaders.get( "Content-Encoding").get(0))) {
                        try {
                            InputStream errorIn = sslconn.getErrorStream();
                            GZIPInputStream gzipInput = new GZIPInputStream(errorIn);

                            response = FileUtils.getStringFromInputStream(gzipInput);
                            hackLog.write( this.getClass().getName() + ".postCall  [" + response + "]");
                        } catch (Exception e) {
                            response = lastMessage;
                        }
                    }
                } else {

                    try {
                        InputStream errorIn = sslconn.getErrorStream();
                        if( errorIn == null) {
                            errorIn = sslconn.getInputStream();
                        }
                        response = FileUtils.getStringFromInputStream(errorIn);
                        hackLog.write( this.getClass().getName() + ".postCall Error [" + response + "]");
                    } catch (Exception e) {
                        response = lastMessage;
                    }
                }

                // Same stripping and wrapping as in makeCall, so error replies from both methods
                // share one JSON shape.
                responseData = new JsonParserEngine( 1);
                response = response.replace( "\"", "");
                response = response.replace( "{", "");
                response = response.replace( "}", "");
                response = response.replace( "\n", "  ");

                String json = "{\"Exception\":{\"XXERRORXX\":\"true\",\"Message\":\"" + response + "\",\"Code\":\"" + responseCode + "\"}}";
                InputStream bodyStream = new ByteArrayInputStream(json.getBytes());
                responseData.parse(bodyStream);

            } else
            {

                // log any gzip-compressed error stream sent alongside a successful response
                try {
                    // Any error stream present on a success reply is read as gzip and logged;
                    // every failure here, including a body that is not gzip, is ignored and leaves
                    // the result unchanged.
                    InputStream errorIn = sslconn.getErrorStream();
                    if( errorIn != null) {
                        GZIPInputStream gzipInput = new GZIPInputStream(errorIn);

                        String interim = FileUtils.getStringFromInputStream(gzipInput);
                        hackLog.write( this.getClass().getName() + ".postCall (error stream check)  [" + interim + "]");
                    }
                } catch (Exception e) {
                }

                if( isPayloadResponse) {
                    hackLog.write( this.getClass().getName() + ".postCall  [paload]");
                    // For a JSON reply handleResponse reads this stream first, so the text logged
                    // afterwards is only what the parse left; for a non-JSON reply the whole body
                    // is logged and responseData stays null.
                    InputStream responseIn = sslconn.getInputStream();
                    responseData = handleResponse(responseIn, respHeaders, responseCode);

                    String response = FileUtils.getStringFromInputStream(responseIn);
                    hackLog.write( this.getClass().getName() + ".postCall [" + response + "]");
                    System.out.println( response);
                } else {

                    InputStream responseIn = sslconn.getInputStream();
                    String response = FileUtils.getStringFromInputStream(responseIn);
                    hackLog.write( this.getClass().getName() + ".postCall Error [" + response + "]");

                    // When StringUtil.isValid rejects the body, Success is used, so a 204 reply
                    // gives {"Delete":{"Message":"Success","Code":"204"}}.
                    String json = "{\"Delete\":{\"Message\":\"" + (StringUtil.isValid(response) ? response : "Success") + "\",\"Code\":\"" + responseCode + "\"}}";
                    InputStream bodyStream = new ByteArrayInputStream(json.getBytes());
                    responseData = new JsonParserEngine( 1);
                    responseData.parse(bodyStream);
                }
            }

        } catch (IOException e) {
            // Both checked failures are logged with their exception and rethrown unchecked; the
            // TableParseException branch reuses the IOException log text.
            hackLog.write( this.getClass().getName() + ".postCall IOException");
            hackLog.write( e);
            throw new RuntimeException(e);
        } catch (TableParseException e) {
            hackLog.write( this.getClass().getName() + ".postCall IOException");
            hackLog.write( e);
            throw new RuntimeException(e);
        }

        return responseData;
    }

    //=======================================================================================
    private absParserEngine handleResponse(InputStream responseStream, Map<String, List<String>> headers, int respCode) throws TableParseException {

        // Parses only for codes under 300 and a Content-Type value containing JSON in any case,
        // such as application/json; charset=UTF-8; otherwise the result is null and mergeTables is
        // skipped.
        absParserEngine responseEngine = null;

        if( respCode < 300 ) {

            List<String> contentTypes = headers.getOrDefault( "Content-Type", List.of());
            for( String contentType: contentTypes) {
                // Locale.ROOT keeps the upper-casing independent of the default locale; under a
                // Turkish locale the i in json would become a dotted capital and miss the match.
                if (contentType.toUpperCase( Locale.ROOT).contains("JSON")) {
                    ParserEngine engine = new ParserEngine( 0, 1);
                    boolean debug = false;
                    File tempFile = null;

                    if( debug) {
                        try {
                            String content = FileUtils.getStringFromInputStream(responseStream);
                            System.out.println(content);

                            tempFile = FileUtils.writeBytesToFile(content.getBytes());
                            responseStream = new FileInputStream(tempFile);
                        } catch (IOException e) {
                        }
                    }

                    engine.parse(responseStream);
                    // What is returned is the engine that getEngine hands back after the parse,
                    // not the ParserEngine wrapper itself.
                    responseEngine = engine.getEngine();

                    if (debug) {
                        try {
                            tempFile.delete();
                        } catch (Exception e) {
                        }
                    }

                }
            }
        }

        // Only a parsed engine is merged; a null result goes straight back to the caller.
        if( responseEngine != null) {
            responseEngine = mergeTables( responseEngine);
        }

        return responseEngine;
    }

    //==============================================================================================
    private absParserEngine mergeTables( absParserEngine engine) {

        // Built from protocol and host alone, so a port in an href is not covered by this prefix.
        String preamble = url.getProtocol() + "://" + url.getHost();

        // items is used when it has rows; top is tried only otherwise, so a reply holding both
        // gets links merged into items alone.
        if( engine.getTables().containsKey("items") && engine.getTables().get("items").getRows().size() > 0) {

            absTable table = engine.getTables().get("items");
            for( absRow row: engine.getTables().get("items").getRows()) {

                // These casts need RI_RECORD_ID to hold an Integer and RI_PARENT_ID a Long, and
                // items_links must exist whenever items has rows; each link row whose parent id
                // equals this record id gives the row one link_<name> value.
                int id = (int)row.get( "RI_RECORD_ID");
                for( absRow linkRow: engine.getTables().get("items_links").getRows()) {
                    if( (long)linkRow.get( "RI_PARENT_ID") == id) {
                        String name = (String)linkRow.get( "name");
                        String href = (String)linkRow.get( "href");
                        // The link column is added to the table, sized 2000, for each matching
                        // link before the row receives its value.
                        table.addColumn( new JsonColumn( "link_" + name, false, 0, 2000));
                        href = href.replace( preamble, "");
                        // A colon left after stripping the prefix means the href held something
                        // the prefix lacked, such as a port: ':8443/items/7' keeps what follows
                        // the first slash, giving 'items/7'.
                        if( href.contains( ":")) {
                            href = href.substring( href.indexOf("/") + 1);
                        }
                        href = StringUtil.swapVersionLatest( href, "/");
                        row.put( "link_" + name, href);
                    }
                }
            }
        } else if( engine.getTables().containsKey("top") && engine.getTables().get("top").getRows().size() > 0) {
            // Same linking as for items, pairing rows of top with rows of the links table by
            // parent id.
            absTable table = engine.getTables().get("top");

            for( absRow row: engine.getTables().get("top").getRows()) {
                int id = (int)row.get( "RI_RECORD_ID");
                for( absRow linkRow: engine.getTables().get("links").getRows()) {
                    if( (long)linkRow.get( "RI_PARENT_ID") == id) {
                        String name = (String)linkRow.get( "name");
                        String href = (String)linkRow.get( "href");
                        table.addColumn( new JsonColumn( "link_" + name, false, 0, 2000));
                        href = href.replace( preamble, "");
                        if( href.contains( ":")) {
                            href = href.substring( href.indexOf("/") + 1);
                        }
                        href = StringUtil.swapVersionLatest( href, "/");
                        row.put( "link_" + name, href);
                    }
                }
            }
        }

        // The engine is returned in place, with its tables changed rather than copied.
        return engine;
    }
}
