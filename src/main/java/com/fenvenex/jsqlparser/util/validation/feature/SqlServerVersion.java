/*
 * Describes SQL Server 2019 as a validation Version: the single enum constant pairs the version
 * string with the EnumSet of parser features that version accepts. The short constructor delegates
 * to the long one with an empty exclusion set. The long one removes any excluded features from the
 * supplied set itself before storing it. Callers read that set through getFeatures, and a display
 * name built from the SQLSERVER database type plus the version string.
 */
package com.fenvenex.jsqlparser.util.validation.feature;

import net.sf.jsqlparser.parser.feature.Feature;
import net.sf.jsqlparser.util.validation.feature.DatabaseType;
import net.sf.jsqlparser.util.validation.feature.Version;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum SqlServerVersion implements Version {

    /**
     * EnumSet keeps one entry per feature, so a feature listed twice, such as withItem, is stored
     * once; adding a feature here adds it to what getFeatures reports for V2019.
     */
    V2019("2019", EnumSet.of(
            Feature.jdbcParameter,
            Feature.jdbcNamedParameter,
            Feature.exprLike,
            Feature.select,
            Feature.selectInto,
            Feature.withItem,
            Feature.selectGroupBy,
            Feature.function,
            Feature.tableFunction,
            Feature.selectHaving,
            Feature.orderBy,
            Feature.distinct,
            Feature.withItem,
            Feature.withItemRecursive,
            Feature.top,
            Feature.offset,
            Feature.offsetParam,
            Feature.fetch,
            Feature.fetchFirst,
            Feature.fetchNext,
            Feature.setOperation,
            Feature.setOperationUnion,
            Feature.setOperationIntersect,
            Feature.setOperationExcept,
            Feature.values,
            Feature.join,
            Feature.joinSimple,
            Feature.joinRight,
            Feature.joinFull,
            Feature.joinLeft,
            Feature.joinCross,
            Feature.joinOuter,
            Feature.joinInner,
            Feature.joinApply,
            Feature.insert,
            Feature.insertValues,
            Feature.insertFromSelect,
            Feature.update,
            Feature.updateFrom,
            Feature.delete,
            Feature.truncate,
            Feature.drop,
            Feature.dropTable,
            Feature.dropIndex,
            Feature.dropView,
            Feature.dropSchema,
            Feature.dropSequence,
            Feature.dropTableIfExists,
            Feature.dropIndexIfExists,
            Feature.dropViewIfExists,
            Feature.dropSchemaIfExists,
            Feature.dropSequenceIfExists,
            Feature.execute,
            Feature.executeExec,
            Feature.executeExecute,
            Feature.set,
            Feature.alterTable,
            Feature.alterSequence,
            Feature.alterView,
            Feature.alterIndex,
            Feature.createIndex,
            Feature.createSequence,
            Feature.createTable,
            Feature.createTableTableOptionStrings,
            Feature.createTableFromSelect,
            Feature.functionalStatement,
            Feature.createProcedure,
            Feature.createFunction,
            Feature.block,
            Feature.declare,
            Feature.createSchema,
            Feature.createView,
            Feature.createTrigger,
            Feature.merge,
            Feature.grant,
            Feature.commit,
            Feature.selectForXmlPath,
            Feature.use,
            Feature.allowSquareBracketQuotation,
            Feature.pivot,
            Feature.unpivot,
            Feature.pivotXml,
            Feature.selectGroupByGroupingSets
    ));

    /**
     * Holds the very set handed to the constructor at enum initialization, not a copy of it.
     */
    private Set<Feature> features;
    private String versionString;

    /**
     * Used by V2019: the empty exclusion set leaves the supplied features as they are.
     */
    SqlServerVersion(String versionString, Set<Feature> featuresSupported) {
        this(versionString, featuresSupported, Collections.emptySet());
    }

    SqlServerVersion(String versionString, Set<Feature> featuresSupported, Set<Feature> unsupported) {
        this.versionString = versionString;
        this.features = featuresSupported;
        // removeAll changes featuresSupported in place, so the caller must pass a set it owns that
        // supports removal; each constant here gets its own EnumSet, so no other constant is
        // touched.
        this.features.removeAll(unsupported);
    }

    @Override
    public String getVersionString() {
        return versionString;
    }

    /**
     * Returns the stored set itself, so any change a caller makes to it changes what this version
     * reports from then on.
     */
    @Override
    public Set<Feature> getFeatures() {
        return features;
    }

    /**
     * Joins the SQLSERVER type name and the version string with one space, so V2019 yields that
     * name followed by " 2019".
     */
    @Override
    public String getName() {
        return DatabaseType.SQLSERVER.getName() + " " + getVersionString();
    }

}
