/*
 * Declares the namespaces of the fields in the marshalling context's custom field context.
 */
package com.calbeto.data.api.marshalling.namespace;

import com.calbeto.data.api.marshalling.CustomFieldContext;
import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.MarshallingUtils;

import java.util.Collection;
import java.util.Collections;

public class FieldContextNamespaceAggregator implements NamespaceAggregator {

	private MarshallingContext marshalContext;

	public FieldContextNamespaceAggregator(MarshallingContext marshalContext) {
		this.marshalContext = marshalContext;
	}

	@Override
	public Collection<Namespace> getNamespaces(Collection<Namespace> existingNamespaces) throws MarshallingException {
		// The context is read on each call rather than at construction, so it reflects the context
		// at the time the composite runs; when useForMarshalling rejects it, no namespaces are
		// added.
		CustomFieldContext customFieldContext = marshalContext.getCustomFieldContext();

		return CustomFieldContext.useForMarshalling(customFieldContext) ?
				MarshallingUtils.getFieldNamespaces(customFieldContext.getFieldInfos(), existingNamespaces, marshalContext.getPrefixGenerator()) :
				Collections.<Namespace>emptyList();
	}
}
