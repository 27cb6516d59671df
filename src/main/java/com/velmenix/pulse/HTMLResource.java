/*
 * A Resource whose content is a raw HTML string, given through a protected constructor.
 */
package com.velmenix.pulse;

public class HTMLResource implements Resource {
    String html;

    protected HTMLResource(String html) {
        this.html = html;
    }

    public String getHTML() {
        return this.html;
    }
}
