package com.seldetra.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void readsMembersAsTextAndQuotesRoundTrip() {
        String awkward = "a \"q\" \\ \n\t\u0001 \u00e9";
        String body = "{\"sql\":" + Json.quote(awkward) + ",\"cursor\":12,\"confirmed\":true,"
                + "\"gone\":null,\"binds\":[{\"name\":\"d\",\"kind\":\"DATE\",\"value\":null},"
                + "7,{\"name\":\"n\",\"value\":1.5}]}";
        Map<String, String> form = Json.read(body);
        assertEquals(awkward, form.get("sql"));
        assertEquals("12", form.get("cursor"));
        assertEquals("true", form.get("confirmed"));
        // A JSON null reads as absent, so a default applies.
        assertEquals("x", form.getOrDefault("gone", "x"));
        assertEquals(List.of(Map.of("name", "d", "kind", "DATE"), Map.of("name", "n", "value", "1.5")),
                Json.objects(body, "binds"));
        assertEquals(List.of(), Json.objects(body, "accounts"));
        assertEquals(Map.of(), Json.read(" "));
        assertEquals("null", Json.quote(null));
    }
}
