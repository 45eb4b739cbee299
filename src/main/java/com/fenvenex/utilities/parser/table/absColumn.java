/*
 * Holds one column's name, case flag, numeric type code, length, date mask and description, with
 * subclasses supplying duplicate. toString and getAlter both render the type through the codes 0
 * to 4 that columnDataTypeName names, and they show a length only when it is not -1. getAlter also
 * passes type names through absTable.validateDbType and the column name through the reserved-word
 * validator for the database type.
 */
package com.fenvenex.utilities.parser.table;

import com.fenvenex.utilities.StringUtil;

import java.util.Locale;

public abstract class absColumn {
    private boolean caseInsensitive = true;
    /**
     * Type code: 0 string, 1 number, 2 boolean, 3 float, 4 date; any other value prints as
     * UNKNOWN.
     */
    private int dataType;
    private String name;
    private String description;
    /**
     * -1 means no length, in which case toString and getAlter omit the parenthesised size.
     */
    private int length = -1;
    private String dateformat = null;

    /**
     * Leaves the name null and sets a string type of length 2000.
     */
    public absColumn(boolean caseInsensitive) {
        this.caseInsensitive = caseInsensitive;
        this.dataType = 0;
        this.length = 2000;
    }

    public absColumn(String name, boolean caseInsensitive, int dataType, int length) {
        this.caseInsensitive = caseInsensitive;
        // Locale.ROOT keeps the uppercasing independent of the default locale, so a
        // case-insensitive column always stores its name uppercase; a null name throws here when
        // the flag is true.
        this.name = (this.caseInsensitive == true ? name.toUpperCase(Locale.ROOT) : name);
        this.dataType = dataType;
        // A length of 0 turns into 2000, while -1 passes through as no length, so the number and
        // date columns of SqlLoaderColumn keep -1.
        if (length == 0) {
            this.length = 2000;
        } else {
            this.length = length;
        }
    }

    public abstract absColumn duplicate();

    @Override
    public String toString() {
        return StringUtil.rpad(name, 40) + " " +
                StringUtil.rpad(columnDataTypeName(dataType) + (length == -1 ? "" : "(" + length + ")"), 15) +
                (dateformat == null ? "" : " " + dateformat) +
                (description == null ? "" : " " + description);
    }

    public static String columnDataTypeName(int dataType) {
        switch (dataType) {
            case 0:
                return "STRING";
            case 1:
                return "NUMBER";
            case 2:
                return "BOOLEAN";
            case 3:
                return "FLOAT";
            case 4:
                return "DATE";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Type names are passed through absTable.validateDbType before use. Type 3 (FLOAT) takes the
     * number type.
     */
    public String getAlter(String tableName, int dbType) {
        String chartype = "VARCHAR";
        String numType = "NUMBER";
        String booltype = "NUMBER";
        String datetype = "DATE";

        chartype = absTable.validateDbType(chartype, dbType);
        numType = absTable.validateDbType(numType, dbType);
        booltype = absTable.validateDbType(booltype, dbType);
        datetype = absTable.validateDbType(datetype, dbType);

        // Only database type 0 produces an ALTER statement
        if (dbType == 0) {
            String dataType = "";

            // An unknown type code leaves the type text empty, so only the length, if any, follows
            // the name.
            if (this.getDataType() == 0)
                dataType = chartype;
            else if (this.getDataType() == 1 || this.getDataType() == 3)
                dataType = numType;
            else if (this.getDataType() == 2)
                dataType = booltype;
            else if (this.getDataType() == 4)
                dataType = datetype;

            // Example: name AGE, type 1, length -1 gives "ALTER TABLE T ADD (AGE ...NUMBER ...)",
            // padded to 40 and 15 characters. A reserved name gets the X prefix, as in
            // absTable.createStatement.
            return "ALTER TABLE " + tableName + " ADD (" + StringUtil.rpad(absReservedWords.getValidator(dbType).checkReservedColName(name), 40) + " " +
                    StringUtil.rpad(dataType + (length == -1 ? "" : "(" + length + ")"), 15) + ")";
        } else {
            // Any other database type gets null, which callers must allow for.
            return null;
        }
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    /**
     * Unlike the constructor, this stores the name as given, without uppercasing.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getDateformat() {
        return dateformat;
    }

    public void setDateformat(String dateformat) {
        this.dateformat = dateformat;
    }

    public boolean isCaseInsensitive() {
        return caseInsensitive;
    }
}
