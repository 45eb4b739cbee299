/*
 * Picks a reserved-word checker by database type code and declares the two name checks that the
 * table SQL builders call; every code shown here yields the Oracle checker.
 */
package com.fenvenex.utilities.parser.table;

public abstract class absReservedWords {
    public static absReservedWords getValidator(int dbType) {
        absReservedWords response = null;
        switch(dbType) {
            case 0:
                response = new Oracle();
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            default:
                break;
        }
        // Codes 1 to 3 and unknown codes leave response null and fall back here.
        if(response == null) {
            response = new Oracle();
        }
        return response;
    }

    public abstract String checkReservedColName(String colName);
    public abstract String checkValidTableName(String tableName);
}
