/*
 * Names for RSS 2.0 output: the root element, the version attribute and its value, the channel and
 * item elements, and the RSS namespace.
 */
package com.calbeto.data.api.marshalling.rss;

public class RSSConstants {
    public static final String NAMESPACE_URI = "";
    public static final String RSS_ELEMENT = "rss";
    public static final String VERSION_ATTRIBUTE = "version";
    public static final String RSS_VERSION = "2.0";
    public static final String CHANNEL_ELEMENT = "channel";
    public static final String ITEM_ELEMENT = "item";
}
