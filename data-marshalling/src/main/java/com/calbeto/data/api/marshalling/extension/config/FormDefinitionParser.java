package com.calbeto.data.api.marshalling.extension.config;

import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.convert.Converter;
import com.calbeto.data.api.marshalling.extension.Form;
import com.calbeto.data.api.marshalling.extension.Style;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Bean definition parser for a form element
 */
public class FormDefinitionParser extends BaseBeanDefinitionParser {

    /**
     * maps form attributes to bean property names
     */
	private static final Map<String, String> ATTRIBUTE_MAP = new HashMap<>();

	/**
	 * store off the attribute map
	 */
	static {
		ATTRIBUTE_MAP.put("type", "type");
		// "format" is stored under the converter property and must name a Converter subtype.
		ATTRIBUTE_MAP.put("format", "converter");
		ATTRIBUTE_MAP.put("handler", "handler");
		ATTRIBUTE_MAP.put("binding", "binding");
		ATTRIBUTE_MAP.put("style","style");
		ATTRIBUTE_MAP.put("name", "name");
		ATTRIBUTE_MAP.put("namespaceUri","namespaceUri");
		ATTRIBUTE_MAP.put("namespacePrefix","namespacePrefix");
	}

	/**
	 * Map all the various attributes to their spring equivalents
	 */
	protected void handleAttributes(BeanDefinitionBuilder builder, List<Attr> attributes) {

		for(Attr attribute : attributes) {
			String attributeName = attribute.getName();
			if(!ATTRIBUTE_MAP.keySet().contains(attributeName)) continue;
			// item is from the attribute map
			Object value = attribute.getValue();
			// derive the type attribute value
			if(attributeName.equals("type")) {
                try {
                    // The value is upper-cased before lookup, so "xml" and "XML" both look up
                    // "XML".
                    value = PayloadForm.valueOf(value.toString().toUpperCase());
                } catch(IllegalArgumentException e) {
                    // Rethrown with the rejected value in the message.
                    throw new IllegalArgumentException(
                            String.format("Unrecognized value for type attribute of form tag: %s", value));
                }
            }
			// derive the handler value
			if(attributeName.equals("handler")) value = deriveSubClass(attribute.getValue(), FieldHandler.class );
			// handle the field binding
			if(attributeName.equals("binding")) value = deriveSubClass(attribute.getValue(), FieldBinding.class );
			// derive the format
			if(attributeName.equals("format")) value = deriveSubClass(attribute.getValue(), Converter.class );
			// add the style
			if(attributeName.equals("style")) {
				String styleName = attribute.getValue();
				// Only the first letter is upper-cased: "plain" becomes "Plain" and "PLAIN" stays
				// "PLAIN". An empty value fails in substring, and an unknown name fails in
				// valueOf.
				value = Style.valueOf(styleName.substring(0,1).toUpperCase() + styleName.substring(1));
			}
			// add a property value
			builder.addPropertyValue(ATTRIBUTE_MAP.get(attributeName), value);
			
		}
	}

	/**
	 * Handle the child elements.  Currently this is a no op
	 */
	protected void handleChildElements(BeanDefinitionBuilder builder,
			ParserContext parserContext, List<Element> childElements) {
	}

	/**
	 * Get the bean class for a form.
	 */
	protected Class getBeanClass(Element element) {
		// Every form element builds a Form.
		return Form.class;
	}
}
