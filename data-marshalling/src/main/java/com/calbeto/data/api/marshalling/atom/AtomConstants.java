package com.calbeto.data.api.marshalling.atom;

/**
 * <p>
 * Represents the <code>AtomConstants</code> class, which represents constant values
 * applied to the ATOM format.
 * </p>
 */
public class AtomConstants
{
    /**
     * Local names in the Atom namespace, shared by the entry bindings and AtomEntryStreamWriter.
     */
    public static final String FEED = "feed";
    public static final String ENTRY = "entry";
    public static final String LINK = "link";

    public static final String REL = "rel";
    public static final String HREF = "href";

}
