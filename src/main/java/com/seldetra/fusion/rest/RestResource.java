package com.seldetra.fusion.rest;

import java.util.ArrayList;
import java.util.List;

/**
 * A REST resource of a pillar, as Oracle's endpoint list gives it: its title, its root path
 * ({@code /fscmRestApi/resources/11.13.18.05/invoices}) and its operations in page order.
 */
public final class RestResource {

    private final String title;
    private final String rootPath;
    /**
     * The operations keep the order in which they were added. operations() hands out this list
     * itself.
     */
    private final List<RestOperation> operations = new ArrayList<>();

    public RestResource(String title, String rootPath) {
        this.title = title;
        this.rootPath = rootPath;
    }

    public void add(RestOperation operation) {
        operations.add(operation);
    }

    public String title() {
        return title;
    }

    public String rootPath() {
        return rootPath;
    }

    /** The name the services schema gives it as a table: the last segment of its root path. */
    public String name() {
        return rootPath.substring(rootPath.lastIndexOf('/') + 1);
    }

    public List<RestOperation> operations() {
        return operations;
    }

    /** The operation that lists the resource: a GET on the root path itself; null when there is none. */
    public RestOperation collectionGet() {
        for (RestOperation op : operations) {
            // The path must equal the root path exactly, so a GET on a child path such as one
            // holding {id} does not count.
            if ("GET".equals(op.method()) && rootPath.equals(op.path())) {
                return op;
            }
        }
        return null;
    }
}
