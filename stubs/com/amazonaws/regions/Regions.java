/* Stand-in for the AWS Android SDK (com.amazonaws, not served by the registry here): the region names Rolo passes. */
package com.amazonaws.regions;

/** AWS regions; the local object store keeps them only as names. */
public enum Regions {
    AP_SOUTH_1("ap-south-1"),
    AP_SOUTHEAST_1("ap-southeast-1");

    private final String name;

    Regions(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
