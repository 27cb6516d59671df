/*
 * Mutable description of the content being played, passed to requestInsertionPoints and on to the
 * session request. Most properties are plain setter and getter pairs that store values as given,
 * without checks or copies. Provider information lives in its own ContentProviderInformation
 * object, either built from two strings or copied from another one. validate checks only the
 * duration.
 */
package com.velmenix.pulse;

import java.util.List;
import java.util.Map;

public class ContentMetadata {
    private String category;
    private String contentPartner;
    /**
     * Defaults to 0.0, which passes validate; category, partner, flags and tags default to null.
     */
    private float duration;
    private List<String> flags;
    private List<String> tags;
    private String identifier = null;
    /**
     * Defaults to UNKNOWN rather than null; identifier, customParameters and providerInformation
     * start as null.
     */
    private ContentForm contentForm = ContentForm.UNKNOWN;
    private Map<String, String> customParameters = null;
    ContentProviderInformation providerInformation = null;

    public enum ContentForm {
        UNKNOWN,
        LONG,
        SHORT
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return this.category;
    }

    public void setContentForm(ContentForm contentForm) {
        this.contentForm = contentForm;
    }

    public ContentForm getContentForm() {
        return this.contentForm;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public void setContentPartner(String contentPartner) {
        this.contentPartner = contentPartner;
    }

    public String getContentPartner() {
        return this.contentPartner;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public float getDuration() {
        return this.duration;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getFlags;
     * setTags and setCustomParameters behave the same way.
     */
    public void setFlags(List<String> flags) {
        this.flags = flags;
    }

    public List<String> getFlags() {
        return this.flags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<String> getTags() {
        return this.tags;
    }

    public void setCustomParameters(Map<String, String> customParameters) {
        this.customParameters = customParameters;
    }

    public Map<String, String> getCustomParameters() {
        return this.customParameters;
    }

    /**
     * Always replaces any earlier provider information with a new object built from the two
     * strings.
     */
    public void setContentProviderInformation(String contentProviderCode, String contentIdentifier) {
        this.providerInformation = new ContentProviderInformation(contentProviderCode, contentIdentifier);
    }

    /**
     * Copies through the ContentProviderInformation constructor; null clears the stored
     * information instead of keeping the old value.
     */
    public void copyContentProviderInformation(ContentProviderInformation information) {
        if (information != null) {
            this.providerInformation = new ContentProviderInformation(information);
        } else {
            this.providerInformation = null;
        }
    }

    public ContentProviderInformation getContentProviderInformation() {
        return this.providerInformation;
    }

    /**
     * Null-safe: returns null when no provider information is set; the method below works the same
     * way for the content identifier.
     */
    protected String getProviderCodeOfContentProviderInformation() {
        if (this.providerInformation != null) {
            return this.providerInformation.providerCode;
        }
        return null;
    }

    protected String getContentIdentifierOfContentProviderInformation() {
        if (this.providerInformation != null) {
            return this.providerInformation.contentIdentifier;
        }
        return null;
    }

    /**
     * Rejects only negative durations with a CORE INVALID_VALUE ValidationException. For example,
     * -1.0 throws, while 0.0 passes, and so does NaN, since NaN < 0.0f is false.
     */
    protected void validate() throws ValidationException {
        if (getDuration() < 0.0f) {
            throw new ValidationException(Error.Domain.CORE, Error.Core.INVALID_VALUE, "ContentMetadata duration must be a positive value.");
        }
    }
}
