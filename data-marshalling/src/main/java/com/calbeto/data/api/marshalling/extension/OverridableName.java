package com.calbeto.data.api.marshalling.extension;

/**
 * A name in two parts. The actual name is the logical name of a field, and the override name is
 * the name written on the wire (element or JSON member). Both start out as the same string; only
 * the override name can be changed afterwards, e.g. map entry values are written as "value" while
 * keeping the actual name of their field.
 */
public class OverridableName implements Cloneable {
    private final String actualName;
    private String overrideName;

    /**
     * Sets both the actual and the override name.
     */
    public OverridableName(String name) {
        this.actualName = name;
        this.overrideName = name;
    }

    public String getActualName() {
        return actualName;
    }

    public String getOverrideName() {
        return overrideName;
    }

    public void setOverrideName(String overrideName) {
        this.overrideName = overrideName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OverridableName that = (OverridableName) o;

        if (actualName != null ? !actualName.equals(that.actualName) : that.actualName != null) return false;
        if (overrideName != null ? !overrideName.equals(that.overrideName) : that.overrideName != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = actualName != null ? actualName.hashCode() : 0;
        result = 31 * result + (overrideName != null ? overrideName.hashCode() : 0);
        return result;
    }

    /**
     * Both parts are strings, so the shallow copy is independent of the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
