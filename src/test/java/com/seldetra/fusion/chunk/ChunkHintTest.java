package com.seldetra.fusion.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class ChunkHintTest {

    @Test
    void aHintIsReadIntoBucketStatementsWithTheHintTakenOut() throws SQLException {
        assertNull(ChunkHint.parse("select 1 from dual"));
        ChunkHint hint = ChunkHint.parse("select /*chunk p.PERSON_ID 500 250*/ p.person_id from per_all_people_f p;");
        // The comment is taken out but the spaces on each side of it stay, and the trailing
        // semicolon is kept.
        assertEquals("select   p.person_id from per_all_people_f p;", hint.baseSql());
        assertEquals(100, hint.workers());
        // 500 is the bucket size, so bucket 3 holds rank 1001 to 1500 of the hinted key. The
        // semicolon kept in baseSql is dropped here.
        assertEquals("SELECT * FROM (SELECT CEIL((rank() OVER(order by p.PERSON_ID)) / 500) BRIDGE_CHUNK,"
                + "    p.person_id from per_all_people_f p ) WHERE BRIDGE_CHUNK=3", hint.bucketSql(3));
    }

    @Test
    void aHintThatCannotBeReadIsRefusedAs5013() {
        // In order: no size, a zero size, a third word that is no number, an unclosed comment, a
        // key with parentheses, and a statement that is no select.
        for (String sql : new String[] {"select /*CHUNK id*/ id from t", "select /*CHUNK id 0*/ id from t",
                "select /*CHUNK id 10 many*/ id from t", "select /*CHUNK id 10 id from t",
                "select /*CHUNK id,(1) 10*/ id from t", "/*CHUNK id 10*/ delete from t"}) {
            SQLException e = assertThrows(SQLException.class, () -> ChunkHint.parse(sql), sql);
            assertEquals(5013, e.getErrorCode(), sql);
        }
        // A hint inside a string literal does not count.
        assertFalse(ChunkHint.isPresent("select '/* CHUNK' from dual"));
    }
}
