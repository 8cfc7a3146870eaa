/*
 * Adapts its base class's dynamic simple-value handling to Atom, where the concrete Java type of a
 * value decides the element shape. The inner AtomDynamicHandler sends URI, Link and Image values
 * to dedicated Atom link handlers. Every other type goes to a text element handler whose converter
 * delegates to the Atom ConverterRegistry. Each route's handler is built on first use from the
 * outer handler's namespace and overridable name, then reused. isLink widens the base test so that
 * an unqualified href attribute also marks a value as a link.
 */
package com.calbeto.data.api.marshalling.extension.handler.atom;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.convert.Converter;
import com.calbeto.data.api.marshalling.convert.ConverterRegistry;
import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.extension.handler.AbstractXmlDynamicSimpleValueHandler;
import com.calbeto.data.api.marshalling.extension.handler.AttributedFieldHandler;
import com.calbeto.data.api.marshalling.extension.handler.SimpleValueElementHandler;
import com.calbeto.data.api.objects.type.Image;
import com.calbeto.data.api.objects.type.Link;

import java.net.URI;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class AtomDynamicSimpleValueHandler extends AbstractXmlDynamicSimpleValueHandler {

	/**
	 * Shared by all instances; it turns plain values into text on write (through DynamicConverter)
	 * and turns text back into typed values on read (in unmarshal).
	 */
	private static ConverterRegistry converterRegistry = ConverterRegistry.getInstance(PayloadForm.ATOM);
	private static final String HREF_ATTRIBUTE = "href";
	/**
	 * A null namespace here becomes the empty no-namespace URI inside QName, so this key equals an
	 * unprefixed href attribute but not one qualified by any namespace.
	 */
	private static final QName HREF_QNAME = new QName(null, HREF_ATTRIBUTE);

	/**
	 * One dispatcher per outer handler, so its cached sub-handlers always carry this handler's
	 * namespace and name.
	 */
	private final AtomDynamicHandler atomDynamicHandler = new AtomDynamicHandler();

	public AtomDynamicSimpleValueHandler(String namespace, OverridableName name) {
		super(namespace, name);
	}

	@Override
	protected DynamicHandler getDynamicHandler() {
		return atomDynamicHandler;
	}

	@Override
    protected boolean isLink(Map<QName, String> attributes) {
        // Either the base rule or a bare href is enough; for example attributes {href="x"} count
        // as a link even when the base check rejects them.
        return super.isLink(attributes) || attributes.containsKey(HREF_QNAME );
    }


	protected class AtomDynamicHandler implements DynamicHandler {

		private AtomURIHandler uriHandler;
		private AtomLinkHandler linkHandler;
		private AtomImageHandler imageHandler;
		private SimpleValueElementHandler simpleValueHandler;

		/**
		 * The class is compared with ==, so only the exact classes URI, Link and Image take the
		 * link routes; any other class, including a subclass of one of them, is written as element
		 * text.
		 */
		public void marshal(Object value, Class valueType, Map<QName, String> additionalAttributes, XMLStreamWriter outputStream, MarshallingContext marshalContext) throws MarshallingException {
			if (valueType == URI.class) {
				getUriHandler().marshal(value, additionalAttributes, outputStream, marshalContext);
			} else if (valueType == Link.class) {
				getLinkHandler().marshal(value, additionalAttributes, outputStream, marshalContext);
			} else if (valueType == Image.class) {
				getImageHandler().marshal(value, additionalAttributes, outputStream, marshalContext);
			} else {
				getSimpleValueHandler().marshal(value, additionalAttributes, outputStream, marshalContext);
			}
		}

		public Object unmarshal(Class valueType, AttributedFieldHandler.UnhandledAttributeCallback attributeCallback, XMLStreamReader inputStream) throws MarshallingException {
			if (valueType == URI.class) {
				return getUriHandler().unmarshal(attributeCallback, inputStream);
			}

			if (valueType == Link.class) {
				return getLinkHandler().unmarshal(attributeCallback, inputStream);
			}

			if (valueType == Image.class) {
				return getImageHandler().unmarshal(attributeCallback, inputStream);
			}

			// The text handler's converter returns the raw string unchanged, so this cast holds
			// and the typed conversion happens only in the next step, driven by the requested
			// valueType.
			String value = (String) getSimpleValueHandler().unmarshal(attributeCallback, inputStream);

			return converterRegistry.convertFromString(valueType, value);
		}

		private AtomURIHandler getUriHandler() {
			if (uriHandler == null) {
				// Created on first call and kept; every sub-handler gets the same namespace and
				// name pair, so all of them read and write the same element identity.
				uriHandler = new AtomURIHandler(getNamespace(), getOverridableName());
			}

			return uriHandler;
		}

		private AtomLinkHandler getLinkHandler() {
			if (linkHandler == null) {
				linkHandler = new AtomLinkHandler(getNamespace(), getOverridableName());
			}

			return linkHandler;
		}

		private AtomImageHandler getImageHandler() {
			if (imageHandler == null) {
				imageHandler = new AtomImageHandler(getNamespace(), getOverridableName());
			}

			return imageHandler;
		}

		private SimpleValueElementHandler getSimpleValueHandler() {
			if (simpleValueHandler == null) {
				// DynamicConverter leaves read text as a String, so conversion happens later in
				// unmarshal; on write it turns any value into text through the registry.
				simpleValueHandler = new SimpleValueElementHandler(getNamespace(), getOverridableName(), new DynamicConverter());
			}

			return simpleValueHandler;
		}

	}


    /**
     * Bridges SimpleValueElementHandler to the registry: written values become text through the
     * registry, while read text passes through untouched because the caller converts it with the
     * known target type.
     */
    private class DynamicConverter implements Converter<String,Object> {

        @Override
        public MarshalledForm getMarshalledForm() {
            // Declares text as the marshalled form, so the JSON form this converter produces is
            // the same string that convertToString yields.
            return Converter.MarshalledForm.String;
        }

        @Override
        public String convertToMarshalledJsonForm(Object value) {
            return convertToString(value);
        }

        @Override
        public String convertToString(Object value) {
            return converterRegistry.convertToString(value);
        }

        @Override
        public Object convertFromMarshalledJsonForm(String value) {
            return convertToString(value);
        }

        @Override
        public Object convertFromString(String value) {
            return value;
        }
    }

}
