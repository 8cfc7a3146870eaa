/*
 * Link subclass that adds anchorHref. equals and hashCode build on Link's versions and fold
 * anchorHref in, and toString lists all five properties.
 */
package com.calbeto.data.api.objects.type;

/**
 * An image value. The inherited href is the image source; anchorHref is where the image links to.
 */
public class Image extends Link {
    private static final long serialVersionUID = 3357720943513376924L;

    private String anchorHref;

    public Image() {
    }

    public Image(String href, String title, String type, String target, String anchorHref) {
        super(href, title, type, target);
        this.anchorHref = anchorHref;
    }

    public String getAnchorHref() {
        return anchorHref;
    }

    public void setAnchorHref(String anchorHref) {
        this.anchorHref = anchorHref;
    }

    @Override
    public boolean equals(Object o) {
        // Link.equals has already checked that o has exactly this runtime class, so once it
        // returns true the cast below cannot fail.
        if (!super.equals(o)) return false;

        Image image = (Image) o;
        return anchorHref != null ? anchorHref.equals(image.anchorHref) : image.anchorHref == null;
    }

    @Override
    public int hashCode() {
        // Built on Link's hash of the four shared properties, so Images that are equal also hash
        // equally.
        return 31 * super.hashCode() + (anchorHref != null ? anchorHref.hashCode() : 0);
    }

    @Override
    public String toString() {
        return String.format("Image[href=%s, title=%s, type=%s, target=%s, anchorHref=%s]", getHref(), getTitle(),
                getType(), getTarget(), anchorHref);
    }
}
