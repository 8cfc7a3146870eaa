package com.calbeto.data.api.client.query;

import java.util.Date;

/**
 * This class represents a query to retrieve objects updated
 * within a specified Date range.
 */
public class ByUpdated extends RangeQuery<Date> {
    private static final String BYUPDATED_NAME = "updated";

    /**
     * Constructor for ByUpdated.
     *
     * @param timeStart Start time. If null, {@param timeEnd} must not be null.
     * @param timeEnd End time. If null, {@param timeStart} must not be null.
     */
    public ByUpdated(Date timeStart, Date timeEnd) {
        super(BYUPDATED_NAME, timeStart, timeEnd);

        // Order is checked only when both dates are given. The start must be strictly before the
        // end, so equal dates are rejected.
        if (timeStart != null && timeEnd != null && (timeStart.after(timeEnd) || timeStart.equals(timeEnd))) {
            throw new IllegalArgumentException("The start time cannot be equal to or later than the end time.");
        }
    }

    /**
     * Constructor for ByUpdated.
     *
     * @param value Date to query.
     */
    public ByUpdated(Date value) {
        super(BYUPDATED_NAME, value);
    }
}
