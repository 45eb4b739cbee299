package com.seldetra.fusion.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class HttpAccountSourceTest {

    @Test
    void theLicenceServicesRefusalIsReportedAsAccountRefused() throws Exception {
        standin.StandIn.start();
        HttpAccountSource.AccountRefused refused = assertThrows(HttpAccountSource.AccountRefused.class,
                () -> new HttpAccountSource().fetch("header.claims.signature"));
        assertEquals(403, refused.status());
        assertEquals("refused", refused.code());
        assertEquals("The licence service refused this request.", refused.getMessage());
    }
}
