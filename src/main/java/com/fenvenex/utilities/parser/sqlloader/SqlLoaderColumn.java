/*
 * Turns the whitespace-split tokens of one SQL loader field entry into a column, or into null when
 * the entry should not become one. makeColumn reads the first token as the name and the second as
 * a type keyword. Text types map to code 0 with length 2000, number maps to code 1, and date,
 * timestamp or a to_date expression map to code 4. duplicate copies a column together with its
 * date mask.
 */
package com.fenvenex.utilities.parser.sqlloader;

import com.fenvenex.utilities.StringUtil;
import com.fenvenex.utilities.parser.table.absColumn;

import java.util.ArrayList;

public class SqlLoaderColumn extends absColumn {
    public SqlLoaderColumn(boolean caseInsensitive) {
        super(true);
    }

    public SqlLoaderColumn(String name, boolean caseInsensitive, int dataType, int length) {
        super(name, caseInsensitive, dataType, length);
    }

    /**
     * Null comes back for no tokens, for expression or constant entries, and for any type keyword
     * not matched below, such as INTEGER; the parser skips null columns. A declared size is never
     * read, so CHAR(10) still yields length 2000.
     */
    public static SqlLoaderColumn makeColumn(ArrayList<String> parts) {
        SqlLoaderColumn col = null;

        if (parts.size() <= 0) {
            col = null;
        } else if (parts.size() == 1) {
            // Default for no datatype is a string of length 2000
            col = new SqlLoaderColumn(parts.get(0), true, 0, 2000);
        } else {
            String name = parts.get(0);
            String checker = parts.get(1);

            // The expression and constant tests need the whole token to match, ignoring case,
            // while the later tests only need a prefix, so NUMBER(5) still counts as number.
            if ("expression".toUpperCase().equalsIgnoreCase(checker.toUpperCase())) {
                // Variable assignment - Not used in this context
                col = null;
            } else if ("constant".toUpperCase().equalsIgnoreCase(checker.toUpperCase())) {
                // Constant assignment - Not used in this context
                col = null;
            } else if (checker.toUpperCase().startsWith("char".toUpperCase())) {
                col = new SqlLoaderColumn(parts.get(0), true, 0, 2000);
            } else if (checker.toUpperCase().startsWith("varchar".toUpperCase())) {
                col = new SqlLoaderColumn(parts.get(0), true, 0, 2000);
            } else if (checker.toUpperCase().startsWith("varchar2".toUpperCase())) {
                col = new SqlLoaderColumn(parts.get(0), true, 0, 2000);
            } else if (checker.toUpperCase().startsWith("number".toUpperCase())) {
                // Length -1 means no length, so toString shows NUMBER without a parenthesised
                // size.
                col = new SqlLoaderColumn(parts.get(0), true, 1, -1);
            } else if (checker.toUpperCase().startsWith("date".toUpperCase())) {
                col = new SqlLoaderColumn(parts.get(0), true, 4, -1);
            } else if (checker.toUpperCase().startsWith("timestamp".toUpperCase())) {
                col = new SqlLoaderColumn(parts.get(0), true, 4, -1);
            } else if (checker.toUpperCase().contains("to_date".toUpperCase())) {
                // Splitting the third token on the single quote leaves the date mask at index 1,
                // e.g. 'YYYY-MM-DD' gives YYYY-MM-DD. It needs a third token holding a quoted mask,
                // or get(2) or get(1) throws.
                char sep = '\'';
                ArrayList<String> dp = StringUtil.split(parts.get(2), sep, false, false, false);
                col = new SqlLoaderColumn(parts.get(0), true, 4, -1);
                col.setDateformat(dp.get(1));
            }
        }

        return col;
    }

    /**
     * The name goes back through the constructor, so a case-insensitive copy stays uppercase; the
     * date mask is set separately because no constructor takes one.
     */
    @Override
    public absColumn duplicate() {
        SqlLoaderColumn jc = new SqlLoaderColumn(this.getName(), this.isCaseInsensitive(), this.getDataType(), this.getLength());
        jc.setDateformat(this.getDateformat());
        return jc;
    }
}
