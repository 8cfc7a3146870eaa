package com.calbeto.data.api.client.query;

import com.calbeto.data.api.client.query.marshalling.ParameterMarshaller;
import com.calbeto.data.api.objects.FieldInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a query on the values of custom fields.
 */
public class ByCustomValue extends AbstractQuery {
    /**
     * The outer query name is always "customValue". Each added term carries its own name inside
     * the marshalled parameters.
     */
    private static final String customValueQueryName = "customValue";
    /**
     * Terms keep insertion order, which is also the order they are written out.
     */
    private final List<Query> customValueQueries = new ArrayList<Query>();

    private static final String parameterStart = "{";
    private static final String parameterEnd = "}";
    private static final String andDelimiter = ",";

    /**
     * Constructor for ByCustomValue.
     *
     * @param fieldInfo Field information.
     * @param value Value to compare.
     * @param <T> Type of value.
     */
    public <T> ByCustomValue(FieldInfo fieldInfo, T value) {
        // fieldInfo must be non-null; its qualified name is used as the field name.
        this(fieldInfo.toQualifiedName(), value);
    }

    /**
     * Constructor for ByCustomValue.
     *
     * @param fieldName Field name.
     * @param value Value to compare.
     * @param <T> Type of value.
     */
    public <T> ByCustomValue(String fieldName, T value) {
        super(customValueQueryName);
        and(fieldName, value);
    }

    /**
     * Constructor for ByCustomValue.
     *
     * @param query Query for a value on a field.
     */
    public ByCustomValue(RangeQuery<?> query) {
        super(customValueQueryName);
        // The first term goes through and(...), so a null query argument fails here with
        // IllegalArgumentException.
        and(query);
    }

    /**
     * Constructor for ByCustomValue.
     *
     * @param query And Query for field values.
     */
    public ByCustomValue(AndQuery<?> query) {
        super(customValueQueryName);
        and(query);
    }

    /**
     * Constructor for ByCustomValue.
     *
     * @param query Or Query for field values.
     */
    public ByCustomValue(OrQuery<?> query) {
        super(customValueQueryName);
        and(query);
    }

    /**
     * Creates a custom value and adds it to the query.
     *
     * @param fieldName Field name.
     * @param value Value to compare.
     * @param <T> Type of value.
     * @return This ByCustomValue instance.
     */
    public <T> ByCustomValue and(String fieldName, T value) {
        addQuery(new ValueQuery<T>(fieldName, value));
        return this;
    }

    /**
     * Creates a custom value and adds it to the query.
     *
     * @param fieldInfo Field information.
     * @param value Value to compare.
     * @param <T> Type of value.
     * @return This ByCustomValue instance.
     */
    public <T> ByCustomValue and(FieldInfo fieldInfo, T value) {
        return and(fieldInfo.toQualifiedName(), value);
    }

    /**
     * Creates a custom value and adds it to the query.
     *
     * @param query Range Query for field values.
     * @return This ByCustomValue instance.
     */
    public ByCustomValue and(RangeQuery<?> query) {
        addQuery(query);
        return this;
    }

    /**
     * Creates a custom value and adds it to the query.
     *
     * @param query An Query for field values.
     * @return This ByCustomValue instance.
     */
    public ByCustomValue and(AndQuery<?> query) {
        addQuery(query);
        return this;
    }

    /**
     * Creates a custom value and adds it to the query.
     *
     * @param query Or query for field values.
     * @return This ByCustomValue instance.
     */
    public ByCustomValue and(OrQuery<?> query) {
        addQuery(query);
        return this;
    }

    /**
     * @see Query#marshalParameters
     */
    @Override
    public String marshalParameters(ParameterMarshaller parameterMarshaller) {
        StringBuilder marshalledQuery = new StringBuilder();

        for (Query query : customValueQueries) {
            if (marshalledQuery.length() > 0) {
                marshalledQuery.append(andDelimiter);
            }

            // Each term becomes "{name}{parameters}", and terms are comma-joined. For example,
            // terms a and b with marshalled parameters 1 and 2|3 give "{a}{1},{b}{2|3}". The inner
            // name is appended without encoding.
            marshalledQuery.append(parameterStart).append(query.getName()).append(parameterEnd);
            marshalledQuery.append(parameterStart).append(query.marshalParameters(parameterMarshaller)).append(parameterEnd);
        }
        return marshalledQuery.toString();
    }

    /**
     * Adds a query to the query list.
     *
     * @param query Field Query.
     */
    private void addQuery(Query query) {
        // Every and(...) overload and constructor reaches this null check.
        if (query == null) {
            throw new IllegalArgumentException("The query cannot be null.");
        }
        customValueQueries.add(query);
    }
}
