package com.seldetra.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seldetra.FdbcConstants;
import com.seldetra.core.util.Json;
import com.seldetra.license.ActivationClient;
import com.seldetra.license.Licences;
import com.seldetra.license.License;
import com.seldetra.license.Tier;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The query history, saved queries and their sync with the activation host's library services (the stand-in), under
 * licences built behind the check.
 */
class QueryLibraryTest {

    private static final String TOKEN = "sync-test-token";

    @TempDir
    Path dir;

    @BeforeEach
    void ownConfigDirectory() {
        // Each test gets its own config directory, so history, saved queries and license.jwt never
        // pass from one test to the next.
        System.setProperty("fdbc.config.dir", dir.toString());
    }

    @AfterEach
    void forget() {
        System.clearProperty("fdbc.config.dir");
    }

    @Test
    void recordsAmendsListsAndClears() {
        String pool = QuerySync.collectingPool(Licences.of(Tier.STANDARD, "ACME"));
        // Rows start at -1 and are set by amend once they are known. The 120 is the time in ms
        // shown in the summary.
        String ran = QueryHistory.record("select *\n  from gl_ledgers", "ACME", "acme.fa.us2.oraclecloud.com",
                "FUSION.VIEWER", 120, -1, null, null, pool);
        QueryHistory.amend(ran, 12, null);
        String failed = QueryHistory.record("select * from gl_ledger", "ACME", "acme.fa.us2.oraclecloud.com",
                "FUSION.VIEWER", 40, -1, null, "saved-1", pool);
        // Amending with an error message marks the entry failed, and its code is the part before
        // the first colon: FDBC-5012.
        QueryHistory.amend(failed, 0, "FDBC-5012: ORA-00942: table or view does not exist");
        QueryHistory.record("select * from gl_ledgers where 1 = 1", "ACME", "acme.fa.us2.oraclecloud.com",
                "FUSION.VIEWER", 30, 3, null, null, pool);

        List<QueryHistory.Entry> recent = QueryHistory.recent(10);
        assertEquals(3, recent.size());
        // recent is newest first, so the first entry recorded, with id 1, is at index 2.
        QueryHistory.Entry first = recent.get(2);
        assertEquals(1, first.id);
        assertEquals("ok", first.outcome);
        assertEquals(12, first.rows);
        // The newline and the indentation after it fold into one space.
        assertEquals("select * from gl_ledgers", first.oneLine());
        assertTrue(first.summary().endsWith(", 12 rows, 120 ms"), first.summary());

        QueryHistory.Entry wrong = QueryHistory.byId(2);
        assertEquals("failed", wrong.outcome);
        assertEquals("FDBC-5012", wrong.code);
        assertEquals("saved-1", wrong.saved);
        // The statement run straight after a failure corrects it.
        assertEquals(wrong.uuid, recent.get(0).parent);
        // Nothing failed before the first entry, so it corrects nothing.
        assertNull(first.parent);
        assertEquals(2, QueryHistory.recent(2).size());
        assertEquals(3, QueryHistory.recentThisSession(50).size());

        // clear returns how many entries it removed.
        assertEquals(3, QueryHistory.clear());
        assertTrue(QueryHistory.recent(10).isEmpty());
        assertNull(QueryHistory.byId(1));
    }

    @Test
    void aSessionHistoryOnlyTierForgetsEarlierSessions() throws Exception {
        // One stored entry from an earlier session, with id 7.
        Files.writeString(dir.resolve("history.json"), "{\"entries\":[{\"id\":7,\"uuid\":\"earlier-1\","
                + "\"at\":\"2026-01-05T09:00:00Z\",\"sql\":\"select 1 from dual\",\"outcome\":\"ok\",\"rows\":1,"
                + "\"session\":\"an earlier run\"}]}");
        QueryHistory.record("select 2 from dual", "ACME", "acme.fa.us2.oraclecloud.com", "FUSION.VIEWER", 5, 1,
                null, null, null);
        // New ids carry on after the highest stored id: 7 gives 8.
        assertEquals(8, QueryHistory.recent(10).get(0).id);
        // The earlier session's entry is not counted for this session.
        assertEquals(1, QueryHistory.recentThisSession(10).size());

        // What the driver does at connect, for the licence it has verified.
        License free = Licences.of(Tier.FREE, "ACME");
        if (free.effectiveTier(Instant.now()).sessionHistoryOnly()) {
            QueryHistory.forgetEarlierSessions();
        }
        List<QueryHistory.Entry> left = QueryHistory.recent(10);
        // Only the entry of this session is left.
        assertEquals(1, left.size());
        assertEquals("select 2 from dual", left.get(0).sql);
        // FREE keeps no library, so its history joins no pool and is never synced.
        assertNull(QuerySync.collectingPool(free));
    }

    @Test
    void saveReadRenameVersionsDeleteAndPublish() throws Exception {
        QuerySync.collectingPool(Licences.of(Tier.STANDARD, "ACME"));
        SavedQueries.save("ledgers", "select *\n from gl_ledgers", "ACME", "save", "history-1");
        // Names match regardless of case. Saving LEDGERS adds a version to ledgers and keeps the
        // first spelling.
        SavedQueries.save("LEDGERS", "select ledger_id from gl_ledgers", "ACME", "save-history", null);
        assertEquals("select ledger_id from gl_ledgers", SavedQueries.read("Ledgers"));
        assertEquals(List.of("ledgers"), SavedQueries.names());
        String id = SavedQueries.idOf("ledgers");

        SavedQueries.rename("ledgers", "daily");
        assertFalse(SavedQueries.exists("ledgers"));
        // A rename keeps the query's id.
        assertEquals(id, SavedQueries.idOf("daily"));
        assertTrue(SavedQueries.publish("daily"));
        assertEquals("published", SavedQueries.note("daily"));

        List<SavedQueries.Version> versions = SavedQueries.versions("daily");
        // Versions are oldest first, each with the origin given when it was made.
        assertEquals(List.of("save", "save-history", "rename", "publish"), versions.stream().map(v -> v.origin).toList());
        // previewOf folds the stored newline and indentation into single spaces.
        assertEquals("select * from gl_ledgers", SavedQueries.previewOf(versions.get(0).sql));
        // Nothing was synced, so no version is acked.
        assertFalse(versions.get(3).acked);
        assertEquals("daily", SavedQueries.currentVersion("daily").name);

        assertTrue(SavedQueries.delete("daily"));
        assertNull(SavedQueries.read("daily"));
        assertTrue(SavedQueries.names().isEmpty());
        // A deleted query's versions are still there, the last being its deletion.
        List<SavedQueries.Version> all = SavedQueries.versions("daily");
        assertTrue(all.get(all.size() - 1).isDeleted());
    }

    @Test
    void refusalsAndOtherLicencesQueries() throws Exception {
        QuerySync.collectingPool(Licences.of(Tier.STANDARD, "ACME"));
        SavedQueries.save("a", "select 1 from dual", "ACME", "save", null);
        SavedQueries.save("b", "select 2 from dual", "ACME", "save", null);
        // A rename onto an existing name is refused even when only the case differs, and so is a
        // rename of a missing query.
        assertThrows(IOException.class, () -> SavedQueries.rename("a", "B"));
        assertThrows(IOException.class, () -> SavedQueries.rename("missing", "c"));
        // On a missing query, delete and publish return false and versions is empty, with no
        // exception.
        assertFalse(SavedQueries.delete("missing"));
        assertFalse(SavedQueries.publish("missing"));
        assertTrue(SavedQueries.versions("missing").isEmpty());
        assertEquals("select 1 from dual", SavedQueries.read("a"));
        // A long statement's preview comes back at 63 characters.
        assertEquals(60 + 3, SavedQueries.previewOf("select " + "x, ".repeat(40) + "y from dual").length());

        // Under a licence for another pod, these are kept but not listed.
        QuerySync.collectingPool(Licences.of(Tier.STANDARD, "GLOBEX"));
        assertTrue(SavedQueries.names().isEmpty());
        assertNull(SavedQueries.read("a"));
        // Queries of the other pool are still stored, so this stays true while they are hidden.
        assertTrue(SavedQueries.otherPoolsHaveQueries());
        QuerySync.collectingPool(Licences.of(Tier.STANDARD, "ACME"));
        assertEquals(List.of("a", "b"), SavedQueries.names());
        assertFalse(SavedQueries.otherPoolsHaveQueries());
    }

    @Test
    void sendsMarksAckedAndBringsInAnotherMachinesQuery() throws Exception {
        standin.StandIn.start();
        // sync sends with the token in license.jwt. Without the file nothing is acked, as the last
        // test shows.
        Files.writeString(dir.resolve("license.jwt"), TOKEN);
        String pool = QuerySync.collectingPool(Licences.of(Tier.PROFESSIONAL, null));
        // A PROFESSIONAL licence with no account collects into the pool "*".
        assertEquals("*", pool);
        QueryHistory.record("select 1 from dual", "ACME", "acme.fa.us2.oraclecloud.com", "FUSION.VIEWER", 9, 1,
                null, null, pool);
        SavedQueries.save("mine", "select 1 from dual", "ACME", "save", null);
        assertEquals(1, QueryHistory.unsynced(pool).size());

        QuerySync.sync(true);
        // After a sync the history entry is sent and the saved version is acked.
        assertTrue(QueryHistory.unsynced(pool).isEmpty());
        assertTrue(SavedQueries.versions("mine").get(0).acked);

        // Another machine of the subscription saves a query.
        ActivationClient.Raw other = ActivationClient.postRaw(FdbcConstants.LIBRARY_SYNC_URI, Json.object(
                "token", TOKEN, "machine", "ANOTHER-MACHINE", "versions", Json.array(List.of(Json.object(
                        "id", "q-other", "uuid", "v-other-1", "origin", "save", "name", "theirs",
                        "sql", "select 2 from dual", "account", "ACME", "createdAt", "2026-02-01T10:00:00Z",
                        "machine", "ANOTHER-MACHINE")))));
        assertTrue(other.ok(), other.body());
        QuerySync.sync(true);
        assertEquals(List.of("mine", "theirs"), SavedQueries.names());
        assertEquals("select 2 from dual", SavedQueries.read("theirs"));
        assertEquals("last changed on another machine", SavedQueries.note("theirs"));
        // What this machine sent is not brought back to it as another's.
        assertEquals(1, SavedQueries.versions("mine").size());
    }

    @Test
    void withoutATokenNothingIsSent() throws Exception {
        standin.StandIn.start();
        QuerySync.collectingPool(Licences.of(Tier.STANDARD, "ACME"));
        SavedQueries.save("kept", "select 3 from dual", "ACME", "save", null);
        QuerySync.sync(true);
        // No license.jwt was written, so the version stays unacked after sync.
        assertFalse(SavedQueries.versions("kept").get(0).acked);
    }
}
