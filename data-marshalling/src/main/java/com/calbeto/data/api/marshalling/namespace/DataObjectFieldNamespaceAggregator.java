/*
 * Gathers the namespaces of the custom fields that hold values on an entry, which applies only
 * when the entry is a DataObject. The fields are the keys of its custom values map and go, with
 * the already gathered namespaces and the prefix generator, to
 * MarshallingUtils.getFieldNamespaces. When excludeContext is set, fields whose prefix and
 * namespace the field context already contains are left out first.
 */
package com.calbeto.data.api.marshalling.namespace;

import com.calbeto.data.api.marshalling.CustomFieldContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.MarshallingUtils;
import com.calbeto.data.api.marshalling.NamespacePrefixGenerator;
import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.api.objects.Entry;
import com.calbeto.data.api.objects.FieldInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DataObjectFieldNamespaceAggregator implements NamespaceAggregator {

	private Entry entry;
	private CustomFieldContext fieldContext;
	private NamespacePrefixGenerator prefixGenerator;
	/**
	 * Set by the factory from CustomFieldContext.useForMarshalling, so fields the context declares
	 * are not repeated on each entry.
	 */
	private boolean excludeContext;

	public DataObjectFieldNamespaceAggregator(Entry entry, CustomFieldContext fieldContext, NamespacePrefixGenerator prefixGenerator, boolean excludeContext) {
		this.entry = entry;
		this.fieldContext = fieldContext;
		this.prefixGenerator = prefixGenerator;
		this.excludeContext = excludeContext;
	}

	@Override
	public Collection<Namespace> getNamespaces(Collection<Namespace> existingNamespaces) throws MarshallingException {
		DataObject dataObject = getDataObject();
		// An entry that is not a DataObject, or one with no custom values, yields an empty list.
		if(dataObject != null && dataObject.getCustomValues() != null) {
			Collection<FieldInfo> allFields = dataObject.getCustomValues().keySet();
			Collection<FieldInfo> namespaceSource;

			// When the field context is excluded, only the namespaces it does not already declare are needed;
			// otherwise the namespaces of all fields with values are declared
			if(excludeContext) {
				namespaceSource = getFieldsWithUndeclaredNamespaces(allFields, fieldContext);
			} else {
				namespaceSource = allFields;
			}
			return MarshallingUtils.getFieldNamespaces(namespaceSource, existingNamespaces, prefixGenerator);
		}

		return Collections.emptyList();
	}

	private Collection<FieldInfo> getFieldsWithUndeclaredNamespaces(Collection<FieldInfo> fields, CustomFieldContext customFieldContext) {
		List<FieldInfo> undeclaredNamespaceFields = new ArrayList<FieldInfo>();
		for(FieldInfo field : fields) {
			// A field is kept only when the context lacks its exact prefix and namespace pair.
			if(!customFieldContext.containsNamespace(field.getNamespacePrefix(), field.getNamespace())) {
				undeclaredNamespaceFields.add(field);
			}
		}
		return undeclaredNamespaceFields;
	}

	private DataObject getDataObject() {
		if(entry instanceof DataObject) {
			return (DataObject)entry;
		}
		return null;
	}
}
