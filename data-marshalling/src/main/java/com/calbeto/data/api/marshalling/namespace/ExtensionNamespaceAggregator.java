/*
 * Asks the extension profile for the namespaces registered for the extended object's runtime class
 * in the given payload form, ignoring the namespaces already gathered.
 */
package com.calbeto.data.api.marshalling.namespace;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.extension.ExtensionProfile;

import java.util.Collection;

public class ExtensionNamespaceAggregator implements NamespaceAggregator {

	private ExtensionProfile extensionProfile;
	private Object extendedObject;
	private PayloadForm form;

	public ExtensionNamespaceAggregator(Object extendedObject, ExtensionProfile extensionProfile, PayloadForm form) {
		this.extendedObject = extendedObject;
		this.extensionProfile = extensionProfile;
		this.form = form;
	}

	@Override
	public Collection<Namespace> getNamespaces(Collection<Namespace> existingNamespaces) {
		// getClass is used, so a subclass instance is looked up under its own class.
		return extensionProfile.getNamespaces(extendedObject.getClass(), form);
	}
}
