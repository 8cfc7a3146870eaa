package com.calbeto.data.api.marshalling.namespace;

/**
 * An immutable prefix and URI pair declared on output. A null prefix stands for the default
 * namespace. Two namespaces are equal only when both the prefix and the URI are equal.
 */
public class Namespace {

    private final String prefix;
    private final String uri;

    public Namespace(String prefix, String uri) {
        this.prefix = prefix;
        this.uri = uri;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Namespace)) {
            return false;
        }
        Namespace other = (Namespace) obj;
        return (prefix == null ? other.prefix == null : prefix.equals(other.prefix))
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    @Override
    public int hashCode() {
        int result = (prefix == null) ? 0 : prefix.hashCode();
        return 31 * result + ((uri == null) ? 0 : uri.hashCode());
    }
}
