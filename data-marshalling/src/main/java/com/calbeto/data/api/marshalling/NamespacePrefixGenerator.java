package com.calbeto.data.api.marshalling;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class NamespacePrefixGenerator {

    private static final String PREFIX_BASE = "pl";

    private int count = 1;

    private Set<String> excludePrefixes = new HashSet<String>();

    public void addExcludePrefixes(Collection<String> excludePrefixes) {
        this.excludePrefixes.addAll(excludePrefixes);
    }

    /**
     * Yields "pl1", "pl2" and so on, skipping excluded prefixes. With "pl1" excluded, the first
     * call returns "pl2". The count only ever rises.
     */
    public String getNext() {
        String prefix;
        do {
            prefix = PREFIX_BASE + count++;
        } while (excludePrefixes.contains(prefix));
        return prefix;
    }
}
