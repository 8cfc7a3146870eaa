/*
 * Serializable, mutable holder of a link's four string properties, any of which may be null.
 * equals compares runtime classes and then each property null-safely. hashCode mixes the same four
 * properties with the multiply-by-31 scheme, and toString prints the runtime class name. Image
 * reuses all three and adds its own field.
 */
package com.calbeto.data.api.objects.type;

import java.io.Serializable;

/**
 * A hyperlink value: the target address plus an optional title, media type and target window.
 */
public class Link implements Serializable {
    private static final long serialVersionUID = -6043950853264104237L;

    private String href;
    private String title;
    private String type;
    private String target;

    public Link() {
    }

    public Link(String href, String title, String type, String target) {
        this.href = href;
        this.title = title;
        this.type = type;
        this.target = target;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * Equal when the class and all four properties match, so a Link never equals an Image.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof keeps equals symmetric with Image;
        // otherwise a Link compared against an Image would ignore the Image's anchorHref in one
        // direction only.
        if (o == null || getClass() != o.getClass()) return false;

        Link link = (Link) o;

        if (href != null ? !href.equals(link.href) : link.href != null) return false;
        if (title != null ? !title.equals(link.title) : link.title != null) return false;
        if (type != null ? !type.equals(link.type) : link.type != null) return false;
        if (target != null ? !target.equals(link.target) : link.target != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal links hash equally. A link with every
        // property null hashes to 0.
        int result = href != null ? href.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (target != null ? target.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints the runtime simple name, so a subclass that does not override toString still
        // shows its own name.
        return String.format("%s[href=%s, title=%s, type=%s, target=%s]", getClass().getSimpleName(), href, title,
                type, target);
    }
}
