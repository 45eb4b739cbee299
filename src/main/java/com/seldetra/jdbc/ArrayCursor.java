package com.seldetra.jdbc;

import com.seldetra.fusion.CatalogCache;
import com.seldetra.fusion.RowCursor;

import java.util.List;

/**
 * Rows the driver answers itself (driver commands, metadata), over the same in-memory cursor the
 * catalog cache reads back.
 */
final class ArrayCursor {

    private ArrayCursor() {
    }

    static RowCursor of(List<String> columns, List<String[]> rows) {
        return new CatalogCache.CachedCursor(columns, rows);
    }
}
