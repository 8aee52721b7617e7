package com.talbenix.sdk;

/**
 * An ad as the app sees it: its id (tid) and the package of the app it advertises.
 */
public class AD {
    private final String tid;
    private final String package_name;

    public AD(String tid, String package_name) {
        this.tid = tid;
        this.package_name = package_name;
    }

    public String getTid() {
        return tid;
    }

    public String getPackage_name() {
        return package_name;
    }
}
