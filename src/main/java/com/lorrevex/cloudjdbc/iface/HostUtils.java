package com.lorrevex.cloudjdbc.iface;

public class HostUtils {

    /**
     * The cloud account of a Fusion host is its first DNS label, e.g. "fa-demo-pod1" for
     * "fa-demo-pod1.saas.example". A null host gives null.
     */
    public static String resolveCloudAccount(String host) {
        if (host == null) {
            return null;
        }
        // A host with no dot comes back whole; one starting with a dot gives an empty string.
        return host.indexOf('.') < 0 ? host : host.substring(0, host.indexOf('.'));
    }
}
