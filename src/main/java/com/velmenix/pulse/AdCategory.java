/*
 * One ad category value with the URL of the authority that defines it; the setters are protected,
 * so only package code and subclasses fill it in.
 */
package com.velmenix.pulse;

import java.net.URL;

public class AdCategory {
    URL authority;
    String category;

    public String getCategory() {
        return this.category;
    }

    public URL getAuthority() {
        return this.authority;
    }

    protected void setCategory(String category) {
        this.category = category;
    }

    protected void setAuthority(URL authority) {
        this.authority = authority;
    }
}
