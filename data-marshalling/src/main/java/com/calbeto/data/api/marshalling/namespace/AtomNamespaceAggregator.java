/*
 * Supplies the Atom namespace with a null prefix for every Atom payload, ignoring the namespaces
 * already gathered.
 */
package com.calbeto.data.api.marshalling.namespace;

import com.calbeto.data.api.marshalling.MarshallingException;

import java.util.Arrays;
import java.util.Collection;

public class AtomNamespaceAggregator implements NamespaceAggregator {

	@Override
	public Collection<Namespace> getNamespaces(Collection<Namespace> existingNamespaces) throws MarshallingException {
		return Arrays.asList(new Namespace[] {new Namespace(null, NamespaceConstants.ATOM_URI)});
	}
}
