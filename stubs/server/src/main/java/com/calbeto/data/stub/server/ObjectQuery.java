// Stand-in for the remote data service, which can't be had here.
package com.calbeto.data.stub.server;

import com.calbeto.data.api.marshalling.convert.ConverterRegistry;
import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.api.objects.FieldInfo;
import com.calbeto.data.api.query.QueryParameterDecoder;
import com.calbeto.data.field.api.data.objects.Field;
import com.calbeto.data.field.api.fields.FieldField;
import com.calbeto.module.exception.BadParameterException;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * The query parameters of one request to the stand-in data service: the by&lt;Name&gt; and q
 * queries, sort, range and fields. Query values follow the grammar of QueryParameterEncoder: ","
 * joins terms that must all hold, "|" joins alternatives, "a~b" is an inclusive range with either
 * end open, "{x}{y}" are the parts of a customValue term, and "\" escapes any of these.
 */
class ObjectQuery {
    /**
     * The namespace of the base properties of every object.
     */
    static final String OBJECT_NAMESPACE = "http://xml.calbeto.com/data/object";

    /**
     * Kept by the server; an update never sets them from the client's values.
     */
    private static final Set<String> SERVER_PROPERTIES = new HashSet<String>(
            Arrays.asList("id", "added", "addedByUserId", "updated", "updatedByUserId", "version"));

    private static final Map<Class<?>, Map<String, PropertyDescriptor>> propertiesByClass =
            new ConcurrentHashMap<Class<?>, Map<String, PropertyDescriptor>>();

    private final Map<String, String> params;
    private final Set<String> fields;
    private final int startIndex;
    private final int endIndex;

    ObjectQuery(Map<String, String> params) {
        this.params = params;
        String fieldList = params.get("fields");
        fields = fieldList == null || fieldList.isEmpty() ? null
                : new HashSet<String>(Arrays.asList(fieldList.split(",")));

        // range=a-b is 1-based and inclusive; a missing start is 1, a missing end or * is the end.
        String range = params.get("range");
        int start = 1;
        int end = Integer.MAX_VALUE;
        if (range != null) {
            int dash = range.indexOf('-');
            try {
                if (dash < 0) {
                    throw new NumberFormatException();
                }
                String from = range.substring(0, dash);
                String to = range.substring(dash + 1);
                start = from.isEmpty() ? 1 : Integer.parseInt(from);
                end = to.isEmpty() || to.equals("*") ? Integer.MAX_VALUE : Integer.parseInt(to);
            } catch (NumberFormatException e) {
                throw new BadParameterException("Bad range: " + range);
            }
            if (start < 1 || end < start) {
                throw new BadParameterException("Bad range: " + range);
            }
        }
        startIndex = start;
        endIndex = end;
    }

    /**
     * Whether there is at least one by&lt;Name&gt; or q query.
     */
    boolean hasCriteria() {
        for (String name : params.keySet()) {
            if (name.equals("q") || (name.startsWith("by") && name.length() > 2)) {
                return true;
            }
        }
        return false;
    }

    boolean matches(DataObject object) {
        for (Map.Entry<String, String> param : params.entrySet()) {
            String name = param.getKey();
            if (name.equals("q")) {
                String text = param.getValue().toLowerCase();
                if (!contains(object.getTitle(), text) && !contains(object.getDescription(), text)) {
                    return false;
                }
            } else if (name.startsWith("by") && name.length() > 2) {
                String queryName = Character.toLowerCase(name.charAt(2)) + name.substring(3);
                for (String term : split(param.getValue(), ',')) {
                    if (!matchesTerm(object, queryName, term)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static boolean contains(String value, String lowerCaseText) {
        return value != null && value.toLowerCase().contains(lowerCaseText);
    }

    private static boolean matchesTerm(DataObject object, String queryName, String term) {
        switch (queryName) {
        case "titlePrefix":
            return anyAlternative(term, prefix -> object.getTitle() != null && object.getTitle().startsWith(prefix));
        case "id":
            return anyAlternative(term, id -> sameId(object, id));
        case "excludeId":
            return !anyAlternative(term, id -> sameId(object, id));
        case "qualifiedFieldName":
            return anyAlternative(term, name -> {
                int colon = name.lastIndexOf(':');
                return colon > 0 && name.substring(0, colon).equals(value(object, "namespace"))
                        && name.substring(colon + 1).equals(value(object, "fieldName"));
            });
        case "customValue":
            List<String> parts = parts(term);
            if (parts.size() != 2) {
                throw new BadParameterException("A customValue term needs {field}{value}: " + term);
            }
            Object value = customValue(object, QueryParameterDecoder.decode(parts.get(0)));
            for (String valueTerm : split(parts.get(1), ',')) {
                if (!matchesValue(value, valueTerm)) {
                    return false;
                }
            }
            return true;
        default:
            return matchesValue(value(object, queryName), term);
        }
    }

    private static boolean sameId(DataObject object, String id) {
        return object.getId() != null && object.getId().toString().equals(id.substring(id.lastIndexOf('/') + 1));
    }

    private static boolean anyAlternative(String term, Predicate<String> test) {
        for (String alternative : split(term, '|')) {
            if (test.test(QueryParameterDecoder.decode(alternative))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A value, or any element of a collection value, equals one of the alternatives or falls in
     * one of the ranges.
     */
    private static boolean matchesValue(Object value, String term) {
        if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                if (matchesValue(element, term)) {
                    return true;
                }
            }
            return false;
        }
        for (String alternative : split(term, '|')) {
            List<String> bounds = split(alternative, '~');
            if (bounds.size() == 2) {
                String from = QueryParameterDecoder.decode(bounds.get(0));
                String to = QueryParameterDecoder.decode(bounds.get(1));
                if (value != null && (from.isEmpty() || compareTo(value, from) >= 0)
                        && (to.isEmpty() || compareTo(value, to) <= 0)) {
                    return true;
                }
            } else {
                String single = QueryParameterDecoder.decode(alternative);
                if (value == null ? single.equals("-") : compareTo(value, single) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares a value with query text read as the value's type (dates to the second, as queries
     * send them); text that is not of that type compares as text.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compareTo(Object value, String text) {
        Object other;
        try {
            other = ConverterRegistry.getDefaultInstance().convertFromString(value.getClass(), text);
        } catch (RuntimeException e) {
            other = null;
        }
        if (other == null) {
            return value.toString().compareTo(text);
        }
        return compare(value, other);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object a, Object b) {
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime() / 1000, ((Date) b).getTime() / 1000);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.equals(b) ? 0 : a.toString().compareTo(b.toString());
    }

    /**
     * sort=name[|desc],... orders by those properties or custom values, missing values last.
     */
    void sort(List<DataObject> objects) {
        String sort = params.get("sort");
        if (sort == null || sort.isEmpty()) {
            return;
        }
        Comparator<DataObject> order = null;
        for (String item : split(sort, ',')) {
            List<String> parts = split(item, '|');
            String name = QueryParameterDecoder.decode(parts.get(0));
            boolean descending = parts.size() > 1 && parts.get(1).equalsIgnoreCase("desc");
            Comparator<DataObject> byName = (a, b) -> {
                Object x = name.contains(":") ? customValue(a, name) : value(a, name);
                Object y = name.contains(":") ? customValue(b, name) : value(b, name);
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : 1) : -1;
                }
                return descending ? compare(y, x) : compare(x, y);
            };
            order = order == null ? byName : order.thenComparing(byName);
        }
        objects.sort(order);
    }

    List<DataObject> range(List<DataObject> objects) {
        int from = Math.min(startIndex - 1, objects.size());
        int to = (int) Math.min((long) endIndex, objects.size());
        return objects.subList(from, to);
    }

    int getStartIndex() {
        return startIndex;
    }

    /**
     * A copy holding only the requested fields: a property by its name, by namespace:name or by
     * its whole namespace (namespace:), and a custom value by namespace:name or its namespace.
     */
    DataObject project(DataObject object) {
        return copy(object, fields);
    }

    static DataObject copy(DataObject object, Set<String> fields) {
        try {
            DataObject copy = object.getClass().getDeclaredConstructor().newInstance();
            for (PropertyDescriptor property : properties(object.getClass()).values()) {
                String namespace = property.getReadMethod().getDeclaringClass() == Field.class
                        ? FieldField.fieldName.getNamespace() : OBJECT_NAMESPACE;
                if (fields == null || fields.contains(property.getName())
                        || fields.contains(namespace + ":" + property.getName()) || fields.contains(namespace + ":")) {
                    property.getWriteMethod().invoke(copy, property.getReadMethod().invoke(object));
                }
            }
            if (object.getCustomValues() != null) {
                Map<FieldInfo, Object> values = new TreeMap<FieldInfo, Object>();
                for (Map.Entry<FieldInfo, Object> entry : object.getCustomValues().entrySet()) {
                    String namespace = entry.getKey().getNamespace();
                    if (fields == null || fields.contains(namespace + ":")
                            || fields.contains(namespace + ":" + entry.getKey().getFieldName())) {
                        values.put(entry.getKey(), entry.getValue());
                    }
                }
                if (!values.isEmpty()) {
                    copy.setCustomValues(values);
                }
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to copy " + object, e);
        }
    }

    /**
     * Sets on the target every value the source carries, except the ones the server keeps.
     */
    static void merge(DataObject source, DataObject target) {
        try {
            for (PropertyDescriptor property : properties(source.getClass()).values()) {
                Object value = property.getReadMethod().invoke(source);
                if (value != null && !SERVER_PROPERTIES.contains(property.getName())) {
                    property.getWriteMethod().invoke(target, value);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to update " + target, e);
        }
        if (source.getCustomValues() != null && !source.getCustomValues().isEmpty()) {
            Map<FieldInfo, Object> values = new TreeMap<FieldInfo, Object>();
            if (target.getCustomValues() != null) {
                values.putAll(target.getCustomValues());
            }
            values.putAll(source.getCustomValues());
            target.setCustomValues(values);
        }
    }

    /**
     * A property by name, else the custom value of that local name.
     */
    static Object value(DataObject object, String name) {
        PropertyDescriptor property = properties(object.getClass()).get(name);
        if (property != null) {
            try {
                return property.getReadMethod().invoke(object);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to read " + name, e);
            }
        }
        return customValue(object, name);
    }

    /**
     * The custom value of a qualified name (namespace:name) or of a local name.
     */
    static Object customValue(DataObject object, String name) {
        if (object.getCustomValues() == null) {
            return null;
        }
        int colon = name.lastIndexOf(':');
        String namespace = colon < 0 ? null : name.substring(0, colon);
        String fieldName = name.substring(colon + 1);
        for (Map.Entry<FieldInfo, Object> entry : object.getCustomValues().entrySet()) {
            if (fieldName.equals(entry.getKey().getFieldName())
                    && (namespace == null || namespace.equals(entry.getKey().getNamespace()))) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * The read-write bean properties of a class, less the custom values.
     */
    private static Map<String, PropertyDescriptor> properties(Class<?> type) {
        Map<String, PropertyDescriptor> properties = propertiesByClass.get(type);
        if (properties == null) {
            properties = new LinkedHashMap<String, PropertyDescriptor>();
            try {
                for (PropertyDescriptor property : Introspector.getBeanInfo(type).getPropertyDescriptors()) {
                    if (property.getReadMethod() != null && property.getWriteMethod() != null
                            && !property.getName().equals("customValues")) {
                        properties.put(property.getName(), property);
                    }
                }
            } catch (IntrospectionException e) {
                throw new IllegalStateException(e);
            }
            propertiesByClass.put(type, properties);
        }
        return properties;
    }

    /**
     * Splits at each delimiter that is neither escaped nor inside braces; escapes are kept.
     */
    static List<String> split(String text, char delimiter) {
        List<String> pieces = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\\') {
                i++;
            } else if (ch == '{') {
                depth++;
            } else if (ch == '}') {
                depth--;
            } else if (ch == delimiter && depth == 0) {
                pieces.add(text.substring(start, i));
                start = i + 1;
            }
        }
        pieces.add(text.substring(start));
        return pieces;
    }

    /**
     * The contents of each top-level {...} group: "{a}{b,c}" gives "a" and "b,c".
     */
    static List<String> parts(String text) {
        List<String> parts = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\\') {
                i++;
            } else if (ch == '{' && depth++ == 0) {
                start = i + 1;
            } else if (ch == '}' && --depth == 0) {
                parts.add(text.substring(start, i));
            }
        }
        return parts;
    }
}
