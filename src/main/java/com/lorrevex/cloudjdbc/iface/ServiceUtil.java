/*
 * Sends HTTPS POST requests with JSON bodies to a server given by host and port. post parses the
 * JSON answer into a Configuration, and the five-argument getDataFile saves the raw answer body to
 * a file. Both reset the default SSL socket factory, send the payload and read the status code,
 * then fill a RestResponse whose status is "ERROR" for codes of 300 or more and otherwise "OK", or
 * "EMPTY" in post when the body is blank. The four-argument getDataFile wraps the five-argument
 * one: it picks the temp directory, asks for a file by id and identity, and replaces the file's
 * contents with their Base64-decoded bytes.
 */
package com.lorrevex.cloudjdbc.iface;

import com.lorrevex.cloudjdbc.coreutil.JsonUtil;
import com.lorrevex.cloudjdbc.xml.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.stream.XMLStreamException;

public class ServiceUtil {

    /**
     * Has an empty body, so running this class does nothing.
     */
    public static void main(String args[]) {
    }

    /**
     * 
     * @param fileId represents the file that is being requested
     * @param host the ip address or dns for the bridges server
     * @param port the port of the bridges server
     * @param userUUID the identity field in connection.properties
     * @return the downloaded and decoded data file, or null on failure
     */
    public static File getDataFile(String fileId, String host, String port, String userUUID) {
        File dataFile = null;
        try {
            // A temp file is created only to learn the temp directory's path and is deleted at
            // once; the download is later written into that directory.
            File l_temp = com.lorrevex.cloudjdbc.coreutil.FileUtil.createTempFile("FDBTEMP", "zip");
            String tempLoc = l_temp.getParentFile().getAbsolutePath();
            l_temp.delete();
            // The JSON body is built by concatenation, so fileId and userUUID are inserted without
            // escaping.
            String payload = "{\"attachment\":\"" + fileId + "\",\"identity\":\"" + userUUID + "\"}";
            RestResponse resp = getDataFile(host, port, "/api/CcAuthenticate", tempLoc, payload);
            // On an ERROR response, dataFile stays null; exceptions are printed rather than
            // thrown, so a null return is the caller's only sign of failure.
            if (resp.status.equalsIgnoreCase("ERROR")) {
                System.out.println("error");
            } else {
                dataFile = resp.dataFile;
                byte[] dataset = com.lorrevex.cloudjdbc.coreutil.FileUtil.fileToBytes(dataFile);
                // The server sends Base64 text; the decoded bytes overwrite the same file, so the
                // returned file holds the decoded data.
                dataset = com.lorrevex.cloudjdbc.coreutil.Base64Util.decode64(dataset);
                com.lorrevex.cloudjdbc.coreutil.FileUtil.writeBytesToFile(dataFile, dataset);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (XMLStreamException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dataFile;
    }

    /**
     * Passing null key and trust managers makes the TLS context use the JDK defaults; its factory
     * becomes the default for every HttpsURLConnection opened afterwards in the JVM.
     */
    public static void fixUntrustCertificate() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, null, new java.security.SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    // posts a JSON payload and parses the JSON answer, retrying while the host is unknown
    public static RestResponse post(String bridgesHost, String bridgesPort, String payload, String uri) throws NoSuchAlgorithmException, KeyManagementException, IOException, XMLStreamException {

        // Only UnknownHostException from getResponseCode is retried: attempts 1 to 3 each sleep
        // ten seconds, and the fourth failure throws IOException, about 30 seconds in all; other
        // IOExceptions propagate at once.
        int maxTries = 3;
        int retryCount = 0;
        long waitInterval = 10000L;

        // This runs on every call, replacing the JVM-wide default socket factory each time.
        fixUntrustCertificate();
        String l_callUrlString = "https://" + bridgesHost + ":" + bridgesPort + uri;
        com.lorrevex.cloudjdbc.logging.absCcLogging.trace(new String("ServiceUtil"), l_callUrlString);
        URL url = new URL(l_callUrlString);

        HttpsURLConnection sslconn = (HttpsURLConnection) url.openConnection();
        sslconn.setRequestMethod("POST");
        sslconn.setRequestProperty("Accept", "application/json");
        sslconn.setRequestProperty("Content-Type", "application/json");
        // A fixed Authorization value goes with every call from this method; getDataFile sends a
        // different fixed value.
        sslconn.setRequestProperty("Authorization", "PUBLICYWEyYTIwYzgtY2Y3ZS00YTQxLTlmY2UtODczZDg5OTJiYTUxfENoZWNrTGljZW5zZQ==");
        sslconn.setDoOutput(true);

        OutputStream out = sslconn.getOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(out);
        writer.write(payload);
        // Closing the writer flushes the payload, written in the platform default charset, before
        // the response code is requested.
        writer.close();
        out.close();

        int l_responseCode = 0;
        while (true) {
            try {
                l_responseCode = sslconn.getResponseCode();
                break;
            } catch (UnknownHostException E) {
                retryCount++;
                if (retryCount <= maxTries) {
                    com.lorrevex.cloudjdbc.logging.absCcLogging.trace(new String("ServiceUtil"), "Retryng connection [" + retryCount + "]");
                    try {
                        Thread.sleep(waitInterval);
                    } catch (InterruptedException E1) {
                    }
                } else {
                    throw new IOException("Failed to connect with the host [" + url + "]");
                }
            }
        }

        RestResponse theResponse = new RestResponse();
        theResponse.code = l_responseCode;
        theResponse.uri = uri;
        theResponse.type = "POST";
        theResponse.payload = payload;

        String l_responseMess = sslconn.getResponseMessage();
        theResponse.message = l_responseMess;
        com.lorrevex.cloudjdbc.logging.absCcLogging.trace(new String("ServiceUtil"), "connection status: " + sslconn.getResponseCode() + "; " + "connection response: " + sslconn.getResponseMessage());

        String l_response = null;
        // Any code of 300 or more, redirects included, is an error; the error body is read from
        // getErrorStream, and if that read fails errorMessage falls back to "(code)message", e.g.
        // "(404)Not Found".
        if (l_responseCode >= 300) {
            try {
                InputStream l_responseIn = sslconn.getErrorStream();
                l_response = com.lorrevex.cloudjdbc.coreutil.FileUtil.getStringFromInputStream(l_responseIn);
                theResponse.errorMessage = new String(l_response);
            } catch (Exception e) {
                theResponse.errorMessage = "(" + l_responseCode + ")" + l_responseMess;
            }

            com.lorrevex.cloudjdbc.logging.absCcLogging.error(new String("ServiceUtil"), "Error: {" + l_responseCode + "} [" + l_responseMess + "]");
            com.lorrevex.cloudjdbc.logging.absCcLogging.error(new String("ServiceUtil"), "Error: {" + theResponse.status + "} [" + theResponse.errorMessage + "]");

            theResponse.status = "ERROR";
        } else {

            InputStream l_responseIn = sslconn.getInputStream();
            l_response = com.lorrevex.cloudjdbc.coreutil.FileUtil.getStringFromInputStream(l_responseIn);
            // the body may carry certificates, so only its size is traced
            com.lorrevex.cloudjdbc.logging.absCcLogging.trace(new String("ServiceUtil"), "response length: " + l_response.length());
            // Ampersands become &amp; before parsing, so rawData and the parsed Configuration both
            // hold the escaped text.
            l_response = l_response.replaceAll("&", "&amp;");

            theResponse.status = "OK";
            theResponse.rawData = new String(l_response);

            // A blank body gives status "EMPTY" with responseData left unset, even though the code
            // was below 300.
            if (com.lorrevex.cloudjdbc.coreutil.StringUtil.isValid(theResponse.rawData)) {
                Configuration l_config = JsonUtil.jsonToConfiguration(theResponse.rawData, "response");
                theResponse.responseData = l_config;
            } else {
                theResponse.status = "EMPTY";
            }
        }

        return theResponse;
    }

    // posts a JSON payload and stores the answer body in a file under tempLocation
    public static RestResponse getDataFile(String bridgesHost, String bridgesPort, String uri, String tempLocation, String payload) throws NoSuchAlgorithmException, KeyManagementException, IOException, XMLStreamException {


        int maxTries = 3;
        int retryCount = 0;
        long waitInterval = 10000L;

        fixUntrustCertificate();
        String l_callUrlString = "https://" + bridgesHost + ":" + bridgesPort + uri;
        URL url = new URL(l_callUrlString);

        HttpsURLConnection sslconn = (HttpsURLConnection) url.openConnection();
        sslconn.setRequestMethod("POST");
        sslconn.setRequestProperty("Accept", "application/json");
        sslconn.setRequestProperty("Content-Type", "application/json");
        sslconn.setRequestProperty("Authorization", "PUBLICYWEyYTIwYzgtY2Y3ZS00YTQxLTlmY2UtODczZDg5OTJiYTUxfEdldEZpbGU=");
        sslconn.setDoOutput(true);
        sslconn.setDoInput(true);

        OutputStream out = sslconn.getOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(out);
        writer.write(payload);
        writer.close();
        out.close();

        int l_responseCode = 0;
        // Unlike post, this call is not retried, so an UnknownHostException propagates to the
        // caller at once.
        l_responseCode = sslconn.getResponseCode();

        RestResponse theResponse = new RestResponse();
        theResponse.code = l_responseCode;
        theResponse.uri = uri;
        theResponse.type = "POST";

        String l_responseMess = sslconn.getResponseMessage();
        theResponse.message = l_responseMess;

        String l_response = null;
        // Error handling matches post: the error body, or the "(code)message" fallback, goes into
        // errorMessage.
        if (l_responseCode >= 300) {
            try {
                InputStream l_responseIn = sslconn.getErrorStream();
                l_response = com.lorrevex.cloudjdbc.coreutil.FileUtil.getStringFromInputStream(l_responseIn);
                theResponse.errorMessage = new String(l_response);
            } catch (Exception e) {
                theResponse.errorMessage = "(" + l_responseCode + ")" + l_responseMess;
            }

            com.lorrevex.cloudjdbc.logging.absCcLogging.error(new String("ServiceUtil"), "Error: {" + l_responseCode + "} [" + l_responseMess + "]");
            com.lorrevex.cloudjdbc.logging.absCcLogging.error(new String("ServiceUtil"), "Error: {" + theResponse.status + "} [" + theResponse.errorMessage + "]");

            theResponse.status = "ERROR";
        } else {

            // On success the body is streamed to a file instead of being parsed, and rawData is
            // set to empty, so callers must read dataFile.
            InputStream l_responseIn = sslconn.getInputStream();
            File rawdata = getBytesFromInputStream(l_responseIn, tempLocation);
            theResponse.dataFile = rawdata;
            theResponse.status = "OK";
            theResponse.rawData = "";

        }

        return theResponse;
    }

    /**
     * Copies the stream into a new temp file, placed in tempLocation when one
     * is given, and returns that file.
     */
    private static File getBytesFromInputStream(InputStream is, String tempLocation) throws IOException {
        File l_temp = null;
        // The file is first created in the default temp location; when tempLocation is non-blank,
        // it is deleted and a file of the same name under tempLocation is used, created only when
        // the output stream opens it.
        File dataFile = com.lorrevex.cloudjdbc.coreutil.FileUtil.createTempFile("ccdata", ".dat");
        if (com.lorrevex.cloudjdbc.coreutil.StringUtil.isValid(tempLocation)) {
            l_temp = new File(tempLocation + File.separator + dataFile.getName());
            dataFile.delete();
            dataFile = l_temp;
        }
        FileOutputStream l_tfos = new FileOutputStream(dataFile);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;

        // Copies in chunks of up to 8192 bytes until read returns -1; the input stream is left
        // open for the caller.
        len = is.read(buffer);
        while (len != -1) {
            l_tfos.write(buffer, 0, len);
            len = is.read(buffer);
        }

        l_tfos.close();
        return dataFile;
    }

}
