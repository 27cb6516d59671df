/*
 * Name and version of the ad system that served an ad, set by package code through protected
 * setters.
 */
package com.velmenix.pulse;

public class AdSystem {
    String name;
    String version;

    public String getName() {
        return this.name;
    }

    public String getVersion() {
        return this.version;
    }

    protected void setName(String name) {
        this.name = name;
    }

    protected void setVersion(String version) {
        this.version = version;
    }
}
