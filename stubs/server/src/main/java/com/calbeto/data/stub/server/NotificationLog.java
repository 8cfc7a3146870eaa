// Stand-in for the remote data service, which can't be had here.
package com.calbeto.data.stub.server;

import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.api.query.QueryParameterDecoder;
import com.calbeto.data.notification.api.objects.ModificationMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The changes made through the stand-in data service, numbered from 1, as the notify endpoint
 * serves them. A request without since, or with a since past the last one, gets a single
 * method-less notification that carries the last id, from which the client goes on.
 */
class NotificationLog {

    static class Record {
        final long id;
        final ModificationMethod method;
        final String type;
        final DataObject entry;
        final DataObject oldEntry;

        private Record(long id, ModificationMethod method, String type, DataObject entry, DataObject oldEntry) {
            this.id = id;
            this.method = method;
            this.type = type;
            this.entry = entry;
            this.oldEntry = oldEntry;
        }
    }

    /**
     * One filter of the filter parameter: type[|method,method[|field,field]]; no methods means all.
     */
    static class Filter {
        private final String type;
        private final Set<String> methods = new HashSet<String>();

        private Filter(String text) {
            List<String> parts = ObjectQuery.split(text, '|');
            type = QueryParameterDecoder.decode(parts.get(0));
            if (parts.size() > 1 && !parts.get(1).isEmpty()) {
                for (String method : ObjectQuery.split(parts.get(1), ',')) {
                    methods.add(QueryParameterDecoder.decode(method));
                }
            }
        }

        private boolean matches(Record record) {
            return type.equals(record.type) && (methods.isEmpty() || methods.contains(record.method.name()));
        }
    }

    private final List<Record> records = new ArrayList<Record>();
    private long blockTimeout = 20000L;
    private boolean closed;

    /**
     * One filter is sent as it is, several as {F1},{F2}; none means every type.
     */
    static List<Filter> parseFilters(String value) {
        List<Filter> filters = new ArrayList<Filter>();
        if (value == null || value.isEmpty()) {
            return filters;
        }
        if (value.startsWith("{")) {
            for (String part : ObjectQuery.parts(value)) {
                filters.add(new Filter(part));
            }
        } else {
            filters.add(new Filter(value));
        }
        return filters;
    }

    synchronized void add(ModificationMethod method, String type, DataObject entry, DataObject oldEntry) {
        records.add(new Record(records.size() + 1, method, type, entry, oldEntry));
        notifyAll();
    }

    /**
     * The matching notifications after since, at most size of them. With block, waits for one
     * until the block timeout.
     */
    synchronized List<Record> read(Long since, List<Filter> filters, int size, boolean block)
            throws InterruptedException {
        if (since == null || since > records.size()) {
            return Collections.singletonList(new Record(records.size(), null, null, null, null));
        }
        long deadline = System.currentTimeMillis() + blockTimeout;
        while (true) {
            List<Record> found = new ArrayList<Record>();
            for (int i = (int) Math.max(since, 0); i < records.size() && found.size() < size; i++) {
                if (matches(filters, records.get(i))) {
                    found.add(records.get(i));
                }
            }
            long wait = deadline - System.currentTimeMillis();
            if (!found.isEmpty() || !block || closed || wait <= 0) {
                return found;
            }
            wait(wait);
        }
    }

    private static boolean matches(List<Filter> filters, Record record) {
        if (filters.isEmpty()) {
            return true;
        }
        for (Filter filter : filters) {
            if (filter.matches(record)) {
                return true;
            }
        }
        return false;
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }
}
