/*
 * One ad survey: the survey URL and its MIME type, which setType stores into mimeType.
 */
package com.velmenix.pulse;

import java.net.URL;

public class AdSurvey {
    String mimeType;
    URL survey;

    public URL getSurvey() {
        return this.survey;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    protected void setSurvey(URL survey) {
        this.survey = survey;
    }

    protected void setType(String type) {
        this.mimeType = type;
    }
}
