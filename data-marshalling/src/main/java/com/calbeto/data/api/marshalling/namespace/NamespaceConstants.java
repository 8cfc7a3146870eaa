/*
 * Holds the Atom URI and fixed prefix-and-URI pairs for well-known namespaces, each pair also
 * bundled as a ready Namespace.
 */
package com.calbeto.data.api.marshalling.namespace;

public class NamespaceConstants {

	// core feed standards
	public static final String ATOM_URI = "http://www.w3.org/2005/Atom";

	// known namespaces
	public static final String PL_OBJECT_URI = "http://xml.calbeto.com/data/object";
	public static final String PL_OBJECT_PREFIX = "pl";
	/**
	 * Each Namespace constant is built from the string constants just above it, so changing a
	 * prefix or URI string changes the matching Namespace too.
	 */
	public static final Namespace PL_OBJECT_NS = new Namespace(PL_OBJECT_PREFIX, PL_OBJECT_URI);
	
	public static final String PL_LIST_URI = "http://xml.calbeto.com/data/list";
	public static final String PL_LIST_PREFIX = "pllist";
	public static final Namespace PL_LIST_NS = new Namespace(PL_LIST_PREFIX, PL_LIST_URI);
	
	public static final String OPENSEARCH_URI = "http://a9.com/-/spec/opensearch/1.1/";
	public static final String OPENSEARCH_PREFIX = "os";
	public static final Namespace OPENSEARCH_NS = new Namespace(OPENSEARCH_PREFIX, OPENSEARCH_URI);
	
	public static final String XML_SCHEMA_INSTANCE_URI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XML_SCHEMA_INSTANCE_PREFIX = "xsi";
	public static final Namespace XML_SCHEMA_INSTANCE_NS = new Namespace(XML_SCHEMA_INSTANCE_PREFIX, XML_SCHEMA_INSTANCE_URI);
}
