/*
 * Holds one named VAST element with its text value, its attributes and any child elements, and
 * renders the whole tree as indented text. The constructors set the name and value. The setter and
 * the methods that add attributes and children are package-private, so only code in this package
 * changes a property after it is made. toString walks the children recursively.
 */
package com.velnodex.admanagement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named VAST element value with its attributes, such as AdTitle, AdSystem or UniversalAdId.
 * A property may hold nested properties (for example a Category list).
 */
public class VASTProperty
{
    private final String mName;
    /**
     * This field is not final, because setValue can replace it after construction.
     */
    private String mValue;
    /**
     * Insertion order is kept, so toString lists attributes in the order they were added. A
     * repeated name replaces the value but keeps its first position.
     */
    private final Map<String, String> mAttributes = new LinkedHashMap<>();
    private final List<VASTProperty> mProperties = new ArrayList<>();

    public VASTProperty(final String name, final String value)
    {
        mName = name;
        mValue = value;
    }

    public VASTProperty(final String name, final String value, final String attributeName, final String attributeValue)
    {
        this(name, value);
        addAttribute(attributeName, attributeValue);
    }

    public String getName()
    {
        return mName;
    }

    public String getValue()
    {
        return mValue;
    }

    void setValue(final String value)
    {
        mValue = value;
    }

    void addAttribute(final String name, final String value)
    {
        // A pair with a null name or a null value is dropped without any error.
        if (name != null && value != null)
        {
            mAttributes.put(name, value);
        }
    }

    void addVastProperty(final VASTProperty property)
    {
        mProperties.add(property);
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder(mName);
        for (final Map.Entry<String, String> attribute : mAttributes.entrySet())
        {
            builder.append(" ").append(attribute.getKey()).append("=\"").append(attribute.getValue()).append('"');
        }
        if (mValue != null)
        {
            builder.append(": ").append(mValue);
        }
        for (final VASTProperty property : mProperties)
        {
            // Every line of a child's text gets one more leading space. For example, a grandchild
            // line ends up indented by two spaces.
            builder.append("\n ").append(property.toString().replace("\n", "\n "));
        }
        return builder.toString();
    }
}
