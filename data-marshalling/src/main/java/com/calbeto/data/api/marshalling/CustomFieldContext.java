package com.calbeto.data.api.marshalling;

import com.calbeto.data.api.marshalling.namespace.Namespace;
import com.calbeto.data.api.objects.FieldInfo;
import com.calbeto.data.field.api.data.objects.Field;
import com.calbeto.module.exception.BadParameterException;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

/** 
 * Container used to relate fields to their owners.
 */
public class CustomFieldContext {

    /** Maximum number of custom field value joins to allow on a single query. */
    private static final int MAX_CUSTOM_VALUE_JOINS = 32;
    
	private Map<URI, Map<QName, Field>> fieldsByOwner = new HashMap<URI, Map<QName, Field>>();
	private Set<Namespace> allNamespaces = new HashSet<Namespace>();
	private boolean useForMarshalling = true;
	/** The index of the last custom value query handed out. */
	private int customValueIndex = -1;
	
	/**
	 * Groups fields by owner; a field with the same owner, namespace and name as an earlier one
	 * replaces it.
	 */
	public void addFields(Collection<Field> fields) {
		for (Field field : fields) {
			URI ownerId = field.getOwnerId();
			Map<QName, Field> ownedFields = fieldsByOwner.get(ownerId);
			if (ownedFields == null) {
				ownedFields = new HashMap<QName, Field>();
				fieldsByOwner.put(ownerId, ownedFields);
			}
			QName qname = new QName(field.getNamespace(), field.getFieldName());
			ownedFields.put(qname, field);
			allNamespaces.add(new Namespace(field.getNamespacePrefix(), field.getNamespace()));
		}
	}
	
	public Field getField(URI ownerId, String namespace, String name) {
		Map<QName, Field> fields = fieldsByOwner.get(ownerId);
		return fields == null ? null : fields.get(new QName(namespace, name));
	}
	
	public Collection<Field> getFields() {
	    // Orders by namespace, then name, then owner, so the result is stable across calls.
	    Collection<Field> fields = new TreeSet<Field>(new OwnedFieldComparator());
		for (Map<QName, Field> ownerFields : fieldsByOwner.values()) {
		    fields.addAll(ownerFields.values());
		}
		return fields;
	}

	public Collection<FieldInfo> getFieldInfos() {
        // Relies on FieldInfo's own ordering; infos that compare equal collapse into one.
        Collection<FieldInfo> fieldInfos = new TreeSet<FieldInfo>();
        for (Map<QName, Field> ownerFields : fieldsByOwner.values()) {
            for (Field field : ownerFields.values()) {
                fieldInfos.add(field.toFieldInfo());
            }
        }
        return fieldInfos;
    }

	public Collection<Field> getFieldsByOwner(URI ownerId) {
		Map<QName, Field> fields = fieldsByOwner.get(ownerId);
		// Returns the live values of the owner's map, not a copy; an unknown owner gives an empty
		// set.
		return fields == null ? Collections.<Field>emptySet() : fields.values();
	}
	
	public boolean containsNamespace(String prefix, String uri) {
		return allNamespaces.contains(new Namespace(prefix, uri));
	}
	
	public boolean isEmpty() {
		return fieldsByOwner.isEmpty();
	}
	
	public int getNextCustomValueIndex() {
	    // Hands out 0 to 31; the 33rd call throws. The counter is never reset and keeps rising, so
	    // every later call throws as well.
	    if (++customValueIndex >= MAX_CUSTOM_VALUE_JOINS) {
	        throw new BadParameterException("Only " + MAX_CUSTOM_VALUE_JOINS + " custom value queries are allowed.");
	    }
	    return customValueIndex;
	}
	
	/**
	 * Set to false if not marshalling the response.
	 * @param useForMarshalling whether this context should be used for marshalling
	 */
	public void setUseForMarshalling(boolean useForMarshalling) {
		this.useForMarshalling = useForMarshalling;
	}
	
	/** @return whether this context should be used for marshalling. */
	public boolean isUseForMarshalling() {
		return useForMarshalling;
	}
	
	/**
	 * A null context counts as not used for marshalling.
	 */
	public static boolean useForMarshalling(CustomFieldContext fieldContext) {
		return fieldContext != null && fieldContext.isUseForMarshalling();
	}
	
	private static class OwnedFieldComparator implements Comparator<Field> {

	    public int compare(Field o1, Field o2) {
	        int result = compareProperty(o1.getNamespace(), o2.getNamespace());
	        if (result != 0) {
	            return result;
	        }
	        
	        result = compareProperty(o1.getFieldName(), o2.getFieldName());
	        if (result != 0) {
	            return result;
	        }

	        return compareProperty(o1.getOwnerId(), o2.getOwnerId());
	    }
	    
	    /**
	     * Null sorts before any non-null value; two nulls are equal.
	     */
	    private int compareProperty(Comparable a, Comparable b) {
	        if (a == null) {
	            return b != null ? -1 : 0;
	        }
	        if (b == null) {
	            return 1;
	        }
	        return a.compareTo(b);
	    }
	}
}
