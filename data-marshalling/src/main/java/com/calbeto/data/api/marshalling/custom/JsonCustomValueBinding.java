/*
 * Writes an object's custom values to JSON and reads them back; the values sit in a map keyed by
 * FieldInfo (namespace plus field name) that a CustomValueAccessStrategy supplies. When writing,
 * marshalFrom picks a handler for each value from its runtime shape: collection or array, map, or
 * anything else. marshalTypes writes a "$types" object holding the JSON type of each typed bound
 * field and each custom value. When reading, unmarshalTo handles one element per call. It finds
 * the element's declared type in the reader, falls back to the element's token kind, builds a
 * matching handler and puts the result into the custom-value map.
 */
package com.calbeto.data.api.marshalling.custom;

import com.calbeto.data.api.marshalling.MarshallingContext;
import com.calbeto.data.api.marshalling.MarshallingException;
import com.calbeto.data.api.marshalling.MarshallingUtils;
import com.calbeto.data.api.marshalling.PayloadForm;
import com.calbeto.data.api.marshalling.convert.ConverterRegistry;
import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.extension.binding.FieldBinding;
import com.calbeto.data.api.marshalling.extension.binding.collection.CollectionWrapperFactory;
import com.calbeto.data.api.marshalling.extension.handler.AbstractJsonHandler;
import com.calbeto.data.api.marshalling.extension.handler.FieldHandler;
import com.calbeto.data.api.marshalling.extension.handler.json.JsonCollectionHandler;
import com.calbeto.data.api.marshalling.extension.handler.json.JsonDynamicValueHandler;
import com.calbeto.data.api.marshalling.extension.handler.json.JsonImageHandler;
import com.calbeto.data.api.marshalling.extension.handler.json.JsonLinkHandler;
import com.calbeto.data.api.marshalling.extension.handler.json.JsonMapHandler;
import com.calbeto.data.api.marshalling.extension.handler.json.JsonSimpleValueHandler;
import com.calbeto.data.api.marshalling.json.JsonDataType;
import com.calbeto.data.api.marshalling.json.JsonMarshaller;
import com.calbeto.data.api.marshalling.json.stream.JsonElement;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamReader;
import com.calbeto.data.api.marshalling.json.stream.JsonStreamWriter;
import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.api.objects.FieldInfo;
import com.calbeto.data.api.objects.type.Image;
import com.calbeto.data.api.objects.type.Link;
import com.calbeto.data.field.api.data.objects.DataStructure;
import com.calbeto.data.field.api.data.objects.DataType;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class JsonCustomValueBinding implements FieldBinding<JsonStreamReader, JsonStreamWriter>
{
	/**
	 * Shared JSON converters, used only by getHandlerForClass to build handlers for plain value
	 * classes.
	 */
	private static final ConverterRegistry converterRegistry =
	    ConverterRegistry.getInstance(PayloadForm.JSON);
	/**
	 * Called with false when writing and true when reading; a null map means nothing is written,
	 * or the element being read is skipped.
	 */
	private CustomValueAccessStrategy customValueGetter;

	public JsonCustomValueBinding(CustomValueAccessStrategy customValueGetter)
	{
		this.customValueGetter = customValueGetter;
	}

	@Override
	public String getFieldName()
	{
		// Returns null because this binding covers many custom fields rather than one named field.
		return null;
	}

	@Override
	public FieldHandler<?, JsonStreamReader, JsonStreamWriter> getValueHandler()
	{
		// marshalTypes skips any binding whose handler is null, so this binding adds nothing
		// through that loop and lists its custom values separately.
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void marshalFrom(Object object, JsonStreamWriter writer, MarshallingContext marshallingContext) throws MarshallingException
	{
		Map<FieldInfo, Object> customValues = customValueGetter.getCustomValues(object, false);
		if (customValues == null)
		{
			return;
		}
		
		// Fields are written in the map's own iteration order, unlike marshalTypes, which sorts
		// them; a key without a namespace or field name aborts the whole write with an exception.
		for (FieldInfo fieldInfo : customValues.keySet())
		{
			String namespace = fieldInfo.getNamespace();
			if (namespace == null)
			{
				throw new MarshallingException("Custom field namespace is missing.");
			}

			String field = fieldInfo.getFieldName();
			if (field == null)
			{
				throw new MarshallingException("Custom field field name is missing.");
			}
			OverridableName overridableField = new OverridableName(field);

			Object value = customValues.get(fieldInfo);
			// The handler depends only on the value's runtime class, so a value of any type can be
			// written without a declared type.
			AbstractJsonHandler valueHandler = getHandler(value, namespace, overridableField);
			valueHandler.marshal(value, writer, marshallingContext);
		}
	}

	@Override
	public void unmarshalTo(Object object, JsonStreamReader streamReader) throws MarshallingException
	{
		JsonElement jsonElement = streamReader.getElement();

		Map<FieldInfo, Object> customValues = customValueGetter.getCustomValues(object, true);

		// The whole element is skipped so the reader ends up past it, just as it would after a
		// real read.
		if (customValues == null)
		{
			MarshallingUtils.skipElement(streamReader,  jsonElement.type);
			return;
		}
		
		String namespace = streamReader.getNamespace(jsonElement.prefix);
		DataStructure dataStructure = DataStructure.Single;
		Class<?> valueClassType = null;

		// The declared type is looked up under the plain name first, then as a list, then as a
		// map. For an element "tags", the lookups are "tags", then "tags[0]", then "tags{0}"; the
		// first one found sets both the structure and the item class.
		valueClassType = JsonDataType.getClassType(streamReader.getType(namespace, jsonElement.name));

		if (valueClassType == null)
		{
			String listType = streamReader.getType(namespace, jsonElement.name + "[0]");
			if (listType != null)
			{
				dataStructure = DataStructure.List;
				valueClassType = JsonDataType.getClassType(listType);
			}
			else
			{
				String mapType = streamReader.getType(namespace, jsonElement.name + '{' + '0' + '}');
				if (mapType != null)
				{
					dataStructure = DataStructure.Map;
					valueClassType = JsonDataType.getClassType(mapType);
				}
			}
		}

		// With no declared type, only the token kind decides: an object becomes a Map and an array
		// a List. A scalar stays Single with a null class, which leads to a
		// JsonDynamicValueHandler.
		if (valueClassType == null)
		{
			switch (jsonElement.type)
			{
				case ObjectStart:
					dataStructure = DataStructure.Map;
					break;
				case ArrayStart:
					dataStructure = DataStructure.List;
					break;
			}
		}

		OverridableName name = new OverridableName(jsonElement.name);

		// This handler reads single items; for maps and lists it is wrapped so that each item is
		// read with it.
		FieldHandler<?, JsonStreamReader, JsonStreamWriter> simpleValueHandler = getHandlerForClass(valueClassType, namespace, name);
		FieldHandler<?, JsonStreamReader, JsonStreamWriter> valueHandler;

		switch (dataStructure)
		{
			case Map:
				valueHandler = new JsonMapHandler(namespace, name, Map.class, new StructuredCustomValueUnmarshaller((AbstractJsonHandler) simpleValueHandler));
				break;
			case List:
				valueHandler = new JsonCollectionHandler(namespace, name, List.class, new StructuredCustomValueUnmarshaller((AbstractJsonHandler) simpleValueHandler));
				break;
			default:
				valueHandler = simpleValueHandler;
				break;
		}

		Object value = valueHandler.unmarshal(streamReader);

		// Maps carrying an href (or anchorHref) are turned into Link (or Image) values
		if (value == null)
		{
			// A null result is stored as UndefinedValue so the field still gets an entry in the
			// map.
			value = DataObject.UndefinedValue;
		}
		else
		{
			if (dataStructure == DataStructure.Map && value instanceof Map<?, ?>)
			{
				Map<String, ?> map = (Map<String, ?>) value;
				if (map.containsKey("anchorHref") && map.get("anchorHref") instanceof String)
				{
					// anchorHref is tested before href because an Image is filled through
					// fillLinkFromMap as well, so a map with both keys becomes an Image.
					Image image = new Image();
					fillImageFromMap(image, map);
					value = image;
				}
				else if (map.containsKey("href") && map.get("href") instanceof String)
				{
					Link link = new Link();
					fillLinkFromMap(link, map);
					value = link;
				}
			}
		}

		// A fresh key is built from the element, keeping its prefix as well as the resolved
		// namespace.
		FieldInfo fieldInfo = new FieldInfo();
		fieldInfo.setNamespace(namespace);
		fieldInfo.setFieldName(jsonElement.name);
		fieldInfo.setNamespacePrefix(jsonElement.prefix);
		customValues.put(fieldInfo, value);
	}

	public void marshalTypes(Object object, Collection<FieldBinding> fieldBindings, JsonStreamWriter writer) throws MarshallingException, IOException
	{
		// Keyed by handler so each typed bound field's value can be passed to that handler's
		// writeTypes later.
		Map<AbstractJsonHandler, Object> typedFieldValues = new HashMap<AbstractJsonHandler, Object>();

		if (fieldBindings != null)
		{
			for (FieldBinding fieldBinding : fieldBindings)
			{
				FieldHandler fieldHandler = fieldBinding.getValueHandler();

				if (fieldHandler == null)
				{
					continue;
				}

				if (fieldHandler instanceof AbstractJsonHandler &&
						((AbstractJsonHandler) fieldHandler).shouldWriteType())
				{
					Object value = JsonMarshaller.getField(object, fieldBinding.getFieldName());
					// Null and undefined values have no type to report, so they are left out of
					// $types.
					if (value == null || value == DataObject.UndefinedValue)
					{
						continue;
					}

					typedFieldValues.put((AbstractJsonHandler) fieldHandler, value);
				}
			}
		}

		Map<FieldInfo, Object> values = customValueGetter.getCustomValues(object, false);
		Collection<FieldInfo> fieldInfos = null;
		if (values != null)
		{
			fieldInfos = values.keySet();
		}
		
		// When there is nothing to describe, no "$types" object is written at all.
		if (typedFieldValues.size() == 0 && (fieldInfos == null || fieldInfos.size() == 0))
		{
			return;
		}

		writer.startObject("$types");

		for (AbstractJsonHandler fieldHandler : typedFieldValues.keySet())
		{
			fieldHandler.writeTypes(typedFieldValues.get(fieldHandler), fieldHandler.getNamespace(), fieldHandler.getName(), writer);
		}

		if (fieldInfos != null && fieldInfos.size() > 0)
		{
			// The TreeSet sorts the fields by FieldInfo's natural ordering, so the order in
			// "$types" does not depend on the map's order.
			Collection<FieldInfo> sortedFields = new TreeSet<FieldInfo>();
			sortedFields.addAll(fieldInfos);
			for (FieldInfo fieldInfo : sortedFields)
			{
				Object value = values.get(fieldInfo);
				
				String namespace = fieldInfo.getNamespace();
				if (namespace == null)
				{
					throw new MarshallingException("Custom field namespace is missing.");
				}

				String field = fieldInfo.getFieldName();
				if (field == null)
				{
					throw new MarshallingException("Custom field field name is missing.");
				}

				// A collection is described by a one-item array holding the type of its first
				// non-null, defined element. For [null, 5], the type of 5 is written; if no
				// element qualifies, the field is left out.
				if (CollectionWrapperFactory.isCollection(value))
				{
					Object sampleValue = getSampleCollectionElement(value);

					if (sampleValue != null)
					{
						writer.startArray(namespace, field);
						writer.writeValue(getMarshalledType(sampleValue));
						writer.endArray();
					}
				}
				else if (value instanceof Map)
				{
					Map map = (Map) value;
					Object sampleValue = getSampleMapValue(map);

					if (sampleValue != null)
					{
						// A map is described by a single pair whose name is DataType.String's
						// marshalled form and whose value is the type of the first usable map
						// value.
						writer.startObject(namespace, field);
						writer.writeNameValue(DataType.String.getMarshalledForm(), getMarshalledType(sampleValue));
						writer.endObject();
					}
				}
				else if (value != null && value != DataObject.UndefinedValue)
				{
					writer.writeNameValue(namespace, field, getMarshalledType(value));
				}
			}
		}

		writer.endObject();
	}

	/**
	 * Returns the first element that is neither null nor UndefinedValue, or null if there is none;
	 * arrays and collections are both iterated through the wrapper.
	 */
	private Object getSampleCollectionElement(Object collection)
	{
		Iterable<?> collectionWrapper = CollectionWrapperFactory.wrapCollection(collection);
		for (Object value : collectionWrapper)
		{
			if (value != null && value != DataObject.UndefinedValue)
			{
				return value;
			}
		}

		return null;
	}

	private Object getSampleMapValue(Map map)
	{
		Collection<?> values = map.values();
		for (Object value : values)
		{
			if (value != null && value != DataObject.UndefinedValue)
			{
				return value;
			}
		}

		return null;
	}

	/**
	 * Throws when the value's class has no JSON type form, which aborts writing "$types".
	 */
	private String getMarshalledType(Object value) throws MarshallingException
	{
		String type = JsonDataType.getMarshalledForm(value.getClass());
		if (type == null)
		{
			throw new MarshallingException(String.format("Cannot marshal type for value with class %s", value.getClass()));
		}

		return type;
	}

	private AbstractJsonHandler getHandler(Object value, String namespace, OverridableName overridableName)
	{
		AbstractJsonHandler handler;
		// A null value fails both tests and gets a JsonDynamicValueHandler.
		if (value instanceof Collection || (value != null && value.getClass().isArray()))
		{
			handler = new JsonCollectionHandler(namespace, overridableName, value.getClass(), new JsonDynamicValueHandler(namespace, overridableName));
		}
		else if (value instanceof Map)
		{
			// Maps are written through a TreeMap-typed handler with type marshalling switched off
			// on it.
			JsonMapHandler mapHandler = new JsonMapHandler(namespace, overridableName, TreeMap.class, new JsonDynamicValueHandler(namespace, overridableName));
			mapHandler.setMarshalTypes(false);
			handler = mapHandler;
		}
		else
		{
			handler = new JsonDynamicValueHandler(namespace, overridableName);
		}

		return handler;
	}

	/**
	 * A null class, from an element with no declared type, gives the dynamic handler; any other
	 * class besides Link and Image needs a converter from the JSON registry.
	 */
	private AbstractJsonHandler getHandlerForClass(Class<?> valueClassType, String namespace, OverridableName overridableName)
	{
		AbstractJsonHandler handler;
		if (valueClassType == null)
		{
			handler = new JsonDynamicValueHandler(namespace, overridableName);
		}
		else if (valueClassType == Link.class)
		{
			handler = new JsonLinkHandler(namespace, overridableName);
		}
		else if (valueClassType == Image.class)
		{
			handler = new JsonImageHandler(namespace, overridableName);
		}
		else
		{
			handler = new JsonSimpleValueHandler(namespace, overridableName, converterRegistry.getConverter(valueClassType));
		}
		return handler;
	}

	/**
	 * Only String values are copied, so a missing or non-string key leaves that property unset.
	 */
	private void fillLinkFromMap(Link link, Map map)
	{
		Object value;
		value = map.get("href");
		if (value != null && value instanceof String)
		{
			link.setHref((String) value);
		}

		value = map.get("title");
		if (value != null && value instanceof String)
		{
			link.setTitle((String) value);
		}

		value = map.get("type");
		if (value != null && value instanceof String)
		{
			link.setType((String) value);
		}

		value = map.get("target");
		if (value != null && value instanceof String)
		{
			link.setTarget((String) value);
		}
	}

	private void fillImageFromMap(Image image, Map map)
	{
		fillLinkFromMap(image, map);

		Object value = map.get("anchorHref");
		if (value != null && value instanceof String)
		{
			image.setAnchorHref((String) value);
		}
	}

	/**
	 * Wraps an item handler for the map and list handlers built in unmarshalTo, and is used only
	 * for reading.
	 */
	private class StructuredCustomValueUnmarshaller extends AbstractJsonHandler<Object>
	{
		private AbstractJsonHandler wrappedUnmarshaller;

		public StructuredCustomValueUnmarshaller(AbstractJsonHandler wrappedUnmarshaller)
		{
			super(wrappedUnmarshaller.getNamespace(), wrappedUnmarshaller.getOverridableName());
			this.wrappedUnmarshaller = wrappedUnmarshaller;
		}

		@Override
		public void marshal(String namespace, String field, Object object, JsonStreamWriter writer, MarshallingContext marshallingContext) throws MarshallingException
		{
			// Only used for unmarshalling; nothing to write
		}

		@Override
		public Object unmarshal(String namespace, String field, JsonStreamReader reader) throws MarshallingException
		{
			Object element = this.wrappedUnmarshaller.unmarshal(namespace, field, reader);
			// Null items become UndefinedValue, so a list keeps its length and a map keeps its
			// keys.
			return (element == null) ? DataObject.UndefinedValue : element;
		}
	}
}
