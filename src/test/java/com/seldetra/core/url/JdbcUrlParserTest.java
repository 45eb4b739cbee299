package com.seldetra.core.url;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.seldetra.core.err.FdbcError;

import org.junit.jupiter.api.Test;

class JdbcUrlParserTest {

    private static final String POD = "acme.fa.us2.oraclecloud.com";

    @Test
    void readsEachAcceptedForm() throws Exception {
        // With no port given, 443 is used.
        assertEquals(new JdbcUrl(POD, "443", null, null, false),
                JdbcUrlParser.parse("jdbc:seldetra:@" + POD));
        // What SQL Developer sends for a Sybase connection: port 5000 and no catalog chosen.
        assertEquals(new JdbcUrl("localhost", "443", null, null, false),
                JdbcUrlParser.parse("jdbc:jtds:sybase://localhost:5000/-- not selected --"));
        // A saved connection's name in the catalog stands for the host.
        assertEquals(new JdbcUrl("prod", "443", "prod", null, false),
                JdbcUrlParser.parse("JDBC:JTDS:SYBASE://localhost:5000/prod;maxStatements=0"));
        // An explicit port after the host is kept.
        assertEquals(new JdbcUrl(POD, "8443", null, null, false),
                JdbcUrlParser.parse("jdbc:twoewes:saas:@" + POD + ":8443;user=x"));
        // A port that is not a number falls back to 443.
        assertEquals(new JdbcUrl("db", "443", null, null, false),
                JdbcUrlParser.parse("jdbc:seldetra://db:abc"));

        String pasted = "https://" + POD + "/fscmUI/faces/FuseWelcome?x=1";
        // A pasted https address is kept whole and also gives its host.
        assertEquals(new JdbcUrl(POD, "443", null, pasted, false),
                JdbcUrlParser.parse("jdbc:seldetra:@" + pasted));
        // Only the port right after the host counts. ":8080" in the path is ignored.
        assertEquals(new JdbcUrl(POD, "4443", null, "https://" + POD + ":4443/a:8080", false),
                JdbcUrlParser.parse("jdbc:seldetra:@https://" + POD + ":4443/a:8080"));
        String signIn = "https://login-acme.fa.ocs.oraclecloud.com/oam/server";
        // A sign-in server address gives no host and sets the last flag.
        assertEquals(new JdbcUrl(null, "443", null, signIn, true),
                JdbcUrlParser.parse("jdbc:seldetra:@" + signIn));
    }

    @Test
    void refusesWithFdbcErrorText() {
        // Each refusal must equal its FdbcError text, quoting the part of the URL it complains
        // about.
        refused(FdbcError.URL_NOT_SUPPLIED.message(), " ");
        refused(FdbcError.URL_SQL_SERVER.message("jdbc:jtds:sqlserver://h"), "jdbc:jtds:sqlserver://h");
        refused(FdbcError.URL_NOT_OURS.message("jdbc:oracle:thin:@h"), "jdbc:oracle:thin:@h");
        refused(FdbcError.URL_NO_HOST.message("jdbc:seldetra:@//"), "jdbc:seldetra:@//");
        // Here only the text after '@' is quoted, unlike in the "//" form above.
        refused(FdbcError.URL_NO_HOST.message(";user=x"), "jdbc:seldetra:@;user=x");
        // A pasted address with no host, or with only a port, has its own error.
        refused(FdbcError.URL_NO_HOST_IN_PASTE.message("https:///x"), "jdbc:seldetra:@https:///x");
        refused(FdbcError.URL_NO_HOST_IN_PASTE.message("https://:443/x"), "jdbc:seldetra:@https://:443/x");
    }

    private static void refused(String message, String url) {
        assertEquals(message,
                assertThrows(MalformedUrlException.class, () -> JdbcUrlParser.parse(url)).getMessage());
    }
}
