package com.velnodex.admanagement.util;

/**
 * Builds the indented, multi-line descriptions that the SDK's entities give in toString.
 */
public final class CustomStringBuilder
{
    private static final String INDENT = "  ";

    private CustomStringBuilder()
    {
    }

    /** @return the description of the object, each of its lines indented one level further. */
    public static String toIndentedString(final Object object)
    {
        return object == null ? "" : object.toString().replace("\n", "\n" + INDENT);
    }

    /** @return the description of the object at the current indentation level. */
    public static String toUnindentedString(final Object object)
    {
        return object == null ? "" : object.toString();
    }

    /** @return HTML content on lines of its own, one tag after another, indented one level. */
    public static String formatHtml(final String html)
    {
        return html == null ? "" : toIndentedString("\n" + html.trim().replace("><", ">\n<"));
    }
}
