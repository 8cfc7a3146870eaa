/*
 * Converts a Link to and from a JSON object with up to four string members: title, type, href and
 * target. Reading walks the members after the reader's current position and looks each name up in
 * a static binding table filled once at class load. Known names are bound onto the Link and any
 * other name is skipped. Writing does not use those bindings: it emits each non-null field
 * directly, and writes no object at all when all four fields are null.
 */
package com.calbeto.data.api.marshalling.extension.handler.json;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.MarshallingUtils;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.convert.Converter;
import com.calbeto.data.api.marshalling.convert.ConverterRegistry;
import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.extension.binding.SimpleValueBinding;
import com.calbeto.data.api.marshalling.extension.handler.AbstractJsonHandler;
import com.calbeto.data.api.marshalling.json.stream.JsonElement;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamReader;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamWriter;
import com.calbeto.data.api.objects.type.Link;

import java.io.IOException;
import java.util.HashMap;

/**
 * This class handles the marshalling and unmarshalling of forms into JSON link objects.
 */
public class JsonLinkHandler extends AbstractJsonHandler<Link> {
	private static final String TITLE = "title";
	private static final String TYPE = "type";
	private static final String HREF = "href";
	private static final String TARGET = "target";
	/**
	 * Looked up once from the JSON registry for String and shared by all four bindings, so every
	 * link member is converted as a string.
	 */
	private static final Converter stringConverter = ConverterRegistry.getInstance(PayloadForm.JSON).getConverter(String.class);
	/**
	 * Keyed by JSON member name and shared by every instance. A member whose name is not a key
	 * here is skipped during unmarshal rather than bound.
	 */
	private static final HashMap<String, SimpleValueBinding<JsonStreamReader, JsonStreamWriter>> linkBindings = new HashMap<String, SimpleValueBinding<JsonStreamReader, JsonStreamWriter>>();
	
	static {
		// Each binding gets the same name as its map key, so the name used for lookup and the name
		// given to the binding always agree.
		linkBindings.put(TITLE,  new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>(TITLE, new JsonSimpleValueHandler(null, new OverridableName(TITLE), stringConverter)));
		linkBindings.put(TYPE,   new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>(TYPE,  new JsonSimpleValueHandler(null, new OverridableName(TYPE), stringConverter)));
		linkBindings.put(HREF,   new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>(HREF,  new JsonSimpleValueHandler(null, new OverridableName(HREF), stringConverter)));
		linkBindings.put(TARGET, new SimpleValueBinding<JsonStreamReader, JsonStreamWriter>(TARGET, new JsonSimpleValueHandler(null, new OverridableName(TARGET), stringConverter)));
	}
	
	public JsonLinkHandler(String namespace, OverridableName name) {
		super(namespace, name);
	}

	@Override
	public Link unmarshal(String namespace, String name, JsonStreamReader reader) throws MarshallingException {
		// A JSON null at the current element gives a null Link instead of an empty one. The check
		// uses getElement, so the reader is not advanced.
		if(reader.getElement() != null && reader.getElement().type == JsonElement.Type.NullValue) {
			return null;
		}
		Link link = new Link();
		try {
			// Each nextElement call gives the next member, or the end of this object.
			JsonElement element = reader.nextElement();
			
			// The binding or skipElement must consume a member's whole value, so that the next
			// ObjectEnd seen here belongs to this object. A null element, meaning the input ran
			// out, also ends the loop.
			while(element != null && element.type != JsonElement.Type.ObjectEnd) {
				SimpleValueBinding<JsonStreamReader, JsonStreamWriter> binding = linkBindings.get(element.name);
				if(binding == null) {
					// For example, {"href":"a","rel":"x"} binds href and skips rel by its element
					// type.
					MarshallingUtils.skipElement(reader, element.type);
				} else {
					binding.unmarshalTo(link, reader);
				}
				element = reader.nextElement();
			}
		} catch (Exception e) {
			// Any exception, including a runtime one thrown by a binding, is wrapped with its
			// message and cause.
			throw new MarshallingException(e.getMessage(), e);
		}
		return link;
	}

	@Override
	public void marshal(String namespace, String name, Link link, JsonStreamWriter writer, MarshallingContext marshalContext) throws MarshallingException {
		// A null link writes nothing, not even a JSON null, so the member is left out of the
		// output.
		if(link == null) {
			return;
		}
		try {
			String title = link.getTitle();
			String type = link.getType();
			String href = link.getHref();
			String target = link.getTarget();
			// For example, a Link with only href "a" writes {"href":"a"} under the given name.
			if(title != null || type != null || href != null || target != null) {
				writer.startObject(namespace, name);
				if(title != null) {
					writer.writeNameValue(TITLE, title);
				}
				if(type != null) {
					writer.writeNameValue(TYPE, type);
				}
				if(href != null) {
					writer.writeNameValue(HREF, href);
				}
				if(target != null) {
					writer.writeNameValue(TARGET, target);
				}
				// endObject is inside the same branch as startObject, so the two calls always come
				// in pairs.
				writer.endObject();
			}
		} catch (IOException e) {
			// Only IOException is caught here. Other exceptions from the getters or the writer
			// propagate unwrapped.
			throwMarshallingException(e);
		}
	}
}
