/*
 * Adjusts names so they fit Oracle identifier rules. checkValidTableName makes the first character
 * a letter, prefixing X when needed, and then keeps only ASCII letters, digits, #, $ and _.
 * checkReservedColName prefixes X to a name that equals an Oracle reserved word, ignoring case,
 * and then passes the result through checkValidTableName, so every column name gets both
 * treatments.
 */
package com.fenvenex.utilities.parser.table;

import com.fenvenex.utilities.StringUtil;

import java.nio.charset.StandardCharsets;

/**
 * Overrides the two name checks of absReservedWords with rules for Oracle.
 */
public class Oracle extends absReservedWords {
    @Override
    public String checkValidTableName(String inName) {
        // A name that StringUtil.isValid rejects is returned as the same object, with no prefix or
        // filtering.
        if (StringUtil.isValid(inName)) {
            String answer = null;
            // Only the first character of the name as given is tested. A name starting with a
            // digit, _, #, $ or a non-ASCII letter gets X in front, so _ID becomes X_ID and 9LIVES
            // becomes X9LIVES.
            if ((inName.charAt(0) >= 'A' && inName.charAt(0) <= 'Z') ||
                    (inName.charAt(0) >= 'a' && inName.charAt(0) <= 'z')) {
                // The leading character is now an ASCII letter, which the filter below keeps, so a
                // valid name never comes back empty.
                answer = inName;
            } else {
                answer = "X" + inName;
            }

            // The buffer is sized by character count; only ASCII characters pass the filter, and
            // each is one byte in an ASCII-compatible default charset, so xx stays within that
            // size.
            byte temp[] = new byte[answer.length()];

            int xx = 0;
            // getBytes uses the platform default charset. Under UTF-8, a non-ASCII character
            // becomes bytes that are negative as int, so it falls outside every kept range and is
            // dropped. Example: 1st-table becomes X1st-table and then X1sttable.
            for (int i = 0, length = (answer.getBytes()).length; i < length; i++) {
                int cc = (answer.getBytes())[i];
                if (cc == '#') {
                    // #, $ and _ are the only punctuation kept, the characters Oracle allows in
                    // unquoted identifiers besides letters and digits.
                    temp[xx++] = (byte) cc;
                } else if (cc == '$') {
                    temp[xx++] = (byte) cc;
                } else if (cc == '_') {
                    temp[xx++] = (byte) cc;
                } else if (cc >= 'A' && cc <= 'Z') {
                    temp[xx++] = (byte) cc;
                } else if (cc >= 'a' && cc <= 'z') {
                    temp[xx++] = (byte) cc;
                } else if (cc >= '0' && cc <= '9') {
                    // Digits are kept anywhere after the first position, since a leading digit was
                    // already covered by the X prefix.
                    temp[xx++] = (byte) cc;
                }
            }

            // Unused buffer slots stay zero, so the string is cut at xx to keep only the copied
            // bytes.
            return new String(temp, StandardCharsets.UTF_8).substring(0, xx);
        } else {
            // A null or rejected name goes back unchanged, with no X added.
            return inName;
        }
    }

    /**
     * Each branch compares the whole name, ignoring case, and prepends an uppercase X while
     * keeping the caller's case, so select becomes Xselect and DATE becomes XDATE. Names that
     * merely contain a word, such as SELECTED or MYDATE, are left as they are.
     */
    @Override
    public String checkReservedColName(String inName) {
        // A name that matches no branch keeps its value and goes straight to the cleanup at the
        // end.
        String answer = inName;
        if ("ACCESS".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("ADD".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("ALL".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("ALTER".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("AND".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("ANY".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("ARRAYLEN".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("AS".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("ASC".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("AUDIT".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("BETWEEN".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("BY".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("CHAR".equalsIgnoreCase(inName)) {
            // Type keywords such as CHAR, DATE, NUMBER, VARCHAR and VARCHAR2 are on this list too,
            // so a column named after a type is renamed.
            answer = "X" + inName;
        } else if ("CHECK".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("CLUSTER".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("COLUMN".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("COMMENT".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("COMPRESS".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("CONNECT".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("CREATE".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("CURRENT".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("DATE".equalsIgnoreCase(inName)) {
            // A control-file column called DATE arrives uppercase through the parser and the
            // column constructor, so it becomes XDATE here.
            answer = "X" + inName;
        } else if ("DECIMAL".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("DEFAULT".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("DELETE".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("DESC".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("DISTINCT".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("DROP".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("ELSE".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("EXCLUSIVE".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("EXISTS".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("FILE".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("FLOAT".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("FOR".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("FROM".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("GRANT".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("GROUP".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("HAVING".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("IDENTIFIED".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("IMMEDIATE".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("IN".equalsIgnoreCase(inName)) {
            // IN, INTO, INDEX and INCREMENT are separate exact matches; INPUT or INT match none of
            // them and pass unchanged.
            answer = "X" + inName;
        } else if ("INCREMENT".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("INDEX".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("INITIAL".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("INSERT".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("INTEGER".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("INTERSECT".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("INTO".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("IS".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("LEVEL".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("LIKE".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("LOCK".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("LONG".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("MAXEXTENTS".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("MINUS".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("MODE".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("MODIFY".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("NOAUDIT".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("NOCOMPRESS".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("NOT".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("NOTFOUND".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("NOWAIT".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("NULL".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("NUMBER".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("OF".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("OFFLINE".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("ON".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("ONLINE".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("OPTION".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("OR".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("ORDER".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("PCTFREE".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("PRIOR".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("PRIVILEGES".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("PUBLIC".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("RAW".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("RENAME".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("RESOURCE".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("REVOKE".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("ROW".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("ROWID".equalsIgnoreCase(inName)) {
            // ROWID, ROWLABEL and ROWNUM are caught only as whole names; ROWIDS falls through to
            // cleanup unchanged.
            answer = "X" + inName;
        } else if ("ROWLABEL".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("ROWNUM".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("ROWS".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("START".equalsIgnoreCase(inName)) {
            // START sits before SELECT, out of alphabetical order. Each branch tests a different
            // word, so at most one can match, and the order has no effect on the result.
            answer = "X" + inName;
        } else if ("SELECT".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("SESSION".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("SET".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("SHARE".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("SIZE".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("SMALLINT".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("SQLBUF".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("SUCCESSFUL".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("SYNONYM".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("SYSDATE".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("TABLE".equalsIgnoreCase(inName)) {
            // Object keywords such as TABLE, VIEW and INDEX are covered, so a column named TABLE
            // becomes XTABLE.
            answer = "X" + inName;
        } else if ("THEN".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("TO".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("TRIGGER".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("UID".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("UNION".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("UNIQUE".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("UPDATE".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("USER".equalsIgnoreCase(inName)) {
            // USER, UID, SYSDATE and LEVEL are included only as whole names, so SYSDATE2 is left
            // alone.
            answer = "X" + inName;
        } else if ("VALIDATE".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("VALUES".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("VARCHAR".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("VARCHAR2".equalsIgnoreCase(inName)) {
            // The trailing digit of VARCHAR2 survives cleanup, giving XVARCHAR2.
            answer = "X" + inName;
        } else if ("VIEW".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("WHENEVER".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("WHERE".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        } else if ("WITH".equalsIgnoreCase(inName)) {
            answer = "X" + inName;
        }

        // The reserved test runs on the name as given, and cleanup runs afterwards on the result.
        // Example: 2nd col is not reserved, gains X for its digit start and loses its space,
        // giving X2ndcol. Xselect already starts with a letter and passes cleanup unchanged.
        return checkValidTableName(answer);
    }
}
