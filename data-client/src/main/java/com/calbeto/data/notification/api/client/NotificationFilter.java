package com.calbeto.data.notification.api.client;

import com.calbeto.data.api.query.QueryParameterEncoder;
import com.calbeto.data.notification.api.objects.ModificationMethod;

import java.util.Arrays;

/**
 * Selects the notifications a client asks for: one object type, the modification methods of
 * interest (null or empty for all of them), and the entry fields the client needs (null or
 * empty for no particular fields).
 */
public class NotificationFilter {

    private static final char partDelimiter = '|';
    private static final char listDelimiter = ',';

    private final String objectType;
    private final ModificationMethod[] methods;
    private final String[] fields;

    /**
     * @param objectType Object type, e.g. "Media" or "Media/Field".
     * @param methods Modification methods to receive; null or empty means all.
     * @param fields Entry fields the client needs; may be null.
     */
    public NotificationFilter(String objectType, ModificationMethod[] methods, String[] fields) {
        this.objectType = objectType;
        this.methods = methods;
        this.fields = fields;
    }

    public String getObjectType() {
        return objectType;
    }

    public ModificationMethod[] getMethods() {
        return methods;
    }

    /**
     * The wire form sent in the "filter" parameter: objectType[|method,method[|field,field]], each
     * part escaped. The method part is left empty when only fields are given, e.g.
     * "Media|put,delete", "Media/Field||ownerId".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(QueryParameterEncoder.encode(objectType));
        boolean hasMethods = methods != null && methods.length > 0;
        boolean hasFields = fields != null && fields.length > 0;
        if (hasMethods || hasFields) {
            sb.append(partDelimiter);
            if (hasMethods) {
                for (int i = 0; i < methods.length; i++) {
                    if (i > 0) {
                        sb.append(listDelimiter);
                    }
                    sb.append(methods[i].name());
                }
            }
        }
        if (hasFields) {
            sb.append(partDelimiter);
            for (int i = 0; i < fields.length; i++) {
                if (i > 0) {
                    sb.append(listDelimiter);
                }
                sb.append(QueryParameterEncoder.encode(fields[i]));
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NotificationFilter other = (NotificationFilter) o;
        return (objectType == null ? other.objectType == null : objectType.equals(other.objectType))
            && Arrays.equals(methods, other.methods)
            && Arrays.equals(fields, other.fields);
    }

    @Override
    public int hashCode() {
        int result = objectType != null ? objectType.hashCode() : 0;
        result = 31 * result + Arrays.hashCode(methods);
        result = 31 * result + Arrays.hashCode(fields);
        return result;
    }
}
