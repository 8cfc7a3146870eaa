/*
 * Marshals and unmarshals an RSS element whose Java type is chosen per value at run time.
 * getDynamicHandler exposes the RSSDynamicHandler, which receives each value together with its
 * type. That handler sends Link values to an RSSLinkHandler, Image values to an RSSImageHandler
 * and anything else to a SimpleValueElementHandler built around the private DynamicConverter. Each
 * delegate is created on first use with this handler's namespace and overridable name, so all of
 * them read and write the same element name. Plain values are turned into text and back through
 * the converter registry obtained for the RSS payload form.
 */
package com.calbeto.data.api.marshalling.extension.handler.rss;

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

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Handles dynamic simple values in RSS; conversions are done based on the value type as opposed to a
 * single defined type.
 */
public class RSSDynamicSimpleValueHandler extends AbstractXmlDynamicSimpleValueHandler
{
    /**
     * Shared by every instance and obtained once for the RSS payload form; it renders plain values
     * as text on write and turns text into the requested type on read.
     */
    private static ConverterRegistry converterRegistry = ConverterRegistry.getInstance(PayloadForm.RSS);

    /**
     * One dispatcher per outer handler; its delegates take their namespace and name from this
     * instance.
     */
    private final RSSDynamicHandler rssDynamicHandler = new RSSDynamicHandler();

    public RSSDynamicSimpleValueHandler(String namespace, OverridableName name)
    {
        super(namespace, name);
    }

    @Override
    protected DynamicHandler getDynamicHandler()
    {
        return rssDynamicHandler;
    }

    /**
     * Converter for the plain-value branch: on write it renders any object through the RSS
     * registry, and on read it passes text through unchanged so the caller can convert it to the
     * expected type.
     */
    private class DynamicConverter implements Converter<String, Object>
    {
        @Override
        public MarshalledForm getMarshalledForm()
        {
            return MarshalledForm.String;
        }

        @Override
        public String convertToMarshalledJsonForm(Object value)
        {
            return convertToString(value);
        }

        @Override
        public String convertToString(Object value)
        {
            // Passes only the value to the registry, so the registry chooses the conversion and
            // one converter serves values of any class.
            return converterRegistry.convertToString(value);
        }

        @Override
        public Object convertFromMarshalledJsonForm(String value)
        {
            return convertToString(value);
        }

        @Override
        public Object convertFromString(String value)
        {
            // Returns the text as is; typing is left to RSSDynamicHandler.unmarshal, which
            // converts the string using the expected value type.
            return value;
        }
    }

    /**
     * Chooses a delegate by comparing valueType with Link.class and Image.class by identity. A
     * subclass of either class matches neither test and is handled as a plain value.
     */
    protected class RSSDynamicHandler implements DynamicHandler
    {
        private RSSLinkHandler linkHandler;
        private RSSImageHandler imageHandler;

        private SimpleValueElementHandler simpleValueHandler;

        @Override
        public void marshal(Object value, Class valueType, Map<QName, String> additionalAttributes,
                XMLStreamWriter outputStream, MarshallingContext marshalContext)
                throws MarshallingException
        {
            if (valueType == Link.class)
            {
                getLinkHandler().marshal(value, additionalAttributes, outputStream, marshalContext);
            }
            else if (valueType == Image.class)
            {
                getImageHandler().marshal(value, additionalAttributes, outputStream, marshalContext);
            }
            else
            {
                // Everything else, including a null valueType, is written as element text produced
                // through DynamicConverter.
                getSimpleValueHandler().marshal(value, additionalAttributes, outputStream, marshalContext);
            }
        }

        @Override
        public Object unmarshal(Class valueType, AttributedFieldHandler.UnhandledAttributeCallback attributeCallback,
                XMLStreamReader inputStream) throws MarshallingException
        {
            if (valueType == Link.class)
            {
                return getLinkHandler().unmarshal(attributeCallback, inputStream);
            }
            else if (valueType == Image.class)
            {
                return getImageHandler().unmarshal(attributeCallback, inputStream);
            }
            else
            {
                // The cast relies on DynamicConverter handing text back unchanged. The conversion
                // to valueType therefore happens on the next line, not in the element handler.
                String value = (String) getSimpleValueHandler().unmarshal(attributeCallback, inputStream);
                return converterRegistry.convertFromString(valueType, value);
            }
        }

        /**
         * Created on first use and reused afterwards. The outer instance's namespace and
         * overridable name make the link element carry the same name as this handler.
         */
        private RSSLinkHandler getLinkHandler()
        {
            if (linkHandler == null)
            {
                linkHandler = new RSSLinkHandler(RSSDynamicSimpleValueHandler.this.getNamespace(),
                        RSSDynamicSimpleValueHandler.this.getOverridableName());
            }
            return linkHandler;
        }

        private RSSImageHandler getImageHandler()
        {
            if (imageHandler == null)
            {
                imageHandler = new RSSImageHandler(RSSDynamicSimpleValueHandler.this.getNamespace(),
                        RSSDynamicSimpleValueHandler.this.getOverridableName());
            }
            return imageHandler;
        }

        /**
         * Same lazy pattern as the other getters. The element handler is paired with a new
         * DynamicConverter, so a value of any type can pass through it.
         */
        private SimpleValueElementHandler getSimpleValueHandler()
        {
            if (simpleValueHandler == null)
            {
                simpleValueHandler = new SimpleValueElementHandler(RSSDynamicSimpleValueHandler.this.getNamespace(),
                        RSSDynamicSimpleValueHandler.this.getOverridableName(), new DynamicConverter());
            }
            return simpleValueHandler;
        }
    }
}
