package com.velnodex.admanagement;

import com.velnodex.admanagement.util.CustomStringBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class describing single node of parsed XML.
 **/
public final class XmlNode
{

    private final String mName;
    /**
     * Attributes are copied from the constructor argument. getAttributes returns this map itself,
     * not a copy.
     */
    private final HashMap<String, String> mAttributes;
    private final ArrayList<XmlNode> mChildren = new ArrayList<XmlNode>();

    private String mText = "";

    XmlNode(final String aName, final Map<String, String> aAttrs)
    {
        mName = aName;
        mAttributes = new HashMap<String, String>(aAttrs);
    }

    /**
     * The children of this node.
     * 
     * @return children in read only list.
     **/
    public List<XmlNode> getChildren()
    {
        // Read-only for callers, but it reflects children added later through addChild.
        return Collections.unmodifiableList(mChildren);
    }

    /**
     * The attributes of this node.
     * 
     * @return attributes map.
     **/
    public Map<String, String> getAttributes()
    {
        return mAttributes;
    }

    /**
     * Get a specific attribute of this node.
     * 
     * @param aName
     *            of attribute to get.
     * @return A String representing the attribute.
     **/
    public String getAttribute(final String aName)
    {
        return mAttributes.get(aName);
    }

    /**
     * The name of this node.
     * 
     * @return name in String
     **/
    public String getName()
    {
        return mName;
    }

    /**
     * The text of xml node.
     * 
     * @return text.
     **/
    public String getInnerText()
    {
        return mText;
    }

    /**
     * Outputs an indented string representing this tree.
     **/
    @Override
    public String toString()
    {
        // A node with no children and empty text is written self-closing. A node with text only
        // closes on the same line. Otherwise each child starts on a new indented line and the
        // closing tag goes on its own line. Attribute order follows HashMap iteration, not the
        // order in the source.
        StringBuilder aStringBuilder = new StringBuilder();

        aStringBuilder.append('<');
        aStringBuilder.append(mName);

        for (Map.Entry<String, String> aEntry : mAttributes.entrySet())
        {
            aStringBuilder.append(XmlNode.attributeToString(aEntry.getKey(),
                                                            aEntry.getValue()));
        }

        if (mChildren.isEmpty() && mText.equals(""))
        {
            aStringBuilder.append("/>");
        }
        else
        {
            aStringBuilder.append(">");

            if (!mText.equals(""))
            {
                aStringBuilder.append(mText);
            }

            for (XmlNode aChild : mChildren)
            {
                String aChildString = aChild.toString();
                aStringBuilder.append(CustomStringBuilder.toIndentedString("\n" +
                    aChildString));
            }
            if (!mText.equals("") && mChildren.isEmpty())
            {
                aStringBuilder.append("</");
                aStringBuilder.append(mName);
                aStringBuilder.append('>');
            }
            else
            {
                aStringBuilder.append(CustomStringBuilder.toUnindentedString("\n</" +
                    mName + ">"));
            }
        }

        return aStringBuilder.toString();
    }

    /**
     * Null content gives null rather than an empty node.
     */
    static XmlNode createXmlNode(final String aContent)
    {
        if (null == aContent)
        {
            return null;
        }

        ExtensionParser aParser = new ExtensionParser(aContent, true);
        XmlNode lNode = aParser.parse();

        return lNode;
    }

    /**
     * Add a child to this node.
     * 
     * @param aChild
     *            Node to add.
     **/
    void addChild(final XmlNode aChild)
    {
        mChildren.add(aChild);
    }

    /**
     * Set inner text of this node.
     * 
     * @param anInnerText
     *            Text to set.
     **/
    void setInnerText(final String anInnerText)
    {
        mText = anInnerText;
    }

    private static String attributeToString(String aKey, String aVal)
    {
        // The leading space separates each attribute from the tag name or the previous attribute.
        return String.format(" %s=\"%s\"", aKey, aVal);
    }
}
