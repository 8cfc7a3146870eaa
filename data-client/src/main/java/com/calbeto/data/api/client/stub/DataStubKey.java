package com.calbeto.data.api.client.stub;

import java.net.URI;

/**
 * Stub key for a data object, identified by its id. A null id sorts before every other id.
 */
public class DataStubKey implements StubKey {

    private final URI id;

    public DataStubKey(URI id) {
        this.id = id;
    }

    public int compareTo(Object o) {
        URI otherId = ((DataStubKey) o).id;
        if (id == null || otherId == null) {
            return id == null ? (otherId == null ? 0 : -1) : 1;
        }
        return id.compareTo(otherId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return compareTo(o) == 0;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
