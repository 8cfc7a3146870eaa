/*
 * Collects values and ranges for one named query parameter and renders them as a single string.
 * Each addRange or addSingleValue call appends a RangeValue or SingleValue to an ordered list.
 * marshalParameters renders each entry through the inherited marshalParameter helper with the
 * given marshaller and joins them with "|"; a range renders as its start, then "~", then its end.
 * For example, a range from 1 to 5 followed by the single value 7 gives "1~5|7", assuming the
 * marshaller renders integers as their digits.
 */
package com.calbeto.data.api.client.query;

import com.calbeto.data.api.client.query.marshalling.ParameterMarshaller;

import java.util.ArrayList;
import java.util.List;

public class RangeQuery<T> extends AbstractQuery {

    /**
     * Kept in insertion order, which is the order of the parts in the marshalled string; each
     * constructor adds the first entry.
     */
    private final List<ParameterValue> parameters = new ArrayList<ParameterValue>();

    public RangeQuery(String name, T rangeStart, T rangeEnd) {
        super(name);
        addRange(rangeStart, rangeEnd);
    }

    public RangeQuery(String name, T value) {
        super(name);
        addSingleValue(value);
    }

    /**
     * Rejects only the case where both bounds are missing; one null bound makes an open-ended
     * range. Returns this so calls can be chained.
     */
    public RangeQuery<T> addRange(T rangeStart, T rangeEnd) {
        if (rangeStart == null && rangeEnd == null) {
            throw new IllegalArgumentException("Start and end range cannot both be null");
        }
        parameters.add(new RangeValue(rangeStart, rangeEnd));
        return this;
    }

    public RangeQuery<T> addSingleValue(T value) {
        parameters.add(new SingleValue(value));
        return this;
    }

    public String marshalParameters(ParameterMarshaller parameterMarshaller) {
        StringBuilder marshalledParameters = new StringBuilder();
        for (ParameterValue parameterValue : parameters) {
            // The "|" goes only between entries, so a query with one entry has no separator.
            if (marshalledParameters.length() > 0) {
                marshalledParameters.append("|");
            }
            marshalledParameters.append(parameterValue.marshalRangeParameter(parameterMarshaller));
        }
        return marshalledParameters.toString();
    }

    private class SingleValue implements ParameterValue {

        private final Object value;

        public SingleValue(Object value) {
            this.value = value;
        }

        @Override
        public String marshalRangeParameter(ParameterMarshaller parameterMarshaller) {
            return marshalParameter(parameterMarshaller, value);
        }
    }

    private class RangeValue implements ParameterValue {

        private static final String rangeDelimiter = "~";

        private static final String unboundedRange = "";

        private final Object startValue;
        private final Object endValue;

        public RangeValue(final Object startValue, final Object endValue) {
            // A null bound is stored as an empty string and marshalled like any other value, which
            // leaves that side of "~" open; for example, no start and an end of 5 stores the pair
            // ("", 5).
            this.startValue = startValue == null ? unboundedRange : startValue;
            this.endValue = endValue == null ? unboundedRange : endValue;
        }

        @Override
        public String marshalRangeParameter(ParameterMarshaller parameterMarshaller) {
            StringBuilder marshalledParameter = new StringBuilder();
            marshalledParameter.append(marshalParameter(parameterMarshaller, startValue));
            marshalledParameter.append(rangeDelimiter);
            marshalledParameter.append(marshalParameter(parameterMarshaller, endValue));
            return marshalledParameter.toString();
        }
    }

    private interface ParameterValue {

        public String marshalRangeParameter(ParameterMarshaller parameterMarshaller);
    }
}
