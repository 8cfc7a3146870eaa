/*
 * Custom-value binding for RSS that keeps AbstractXmlCustomValueBinding's behaviour and only
 * supplies the handler used for each custom field.
 */
package com.calbeto.data.api.marshalling.custom;

import com.calbeto.data.api.marshalling.extension.OverridableName;
import com.calbeto.data.api.marshalling.extension.handler.AttributedFieldHandler;
import com.calbeto.data.api.marshalling.extension.handler.rss.RSSDynamicSimpleValueHandler;

public class RSSCustomValueBinding extends AbstractXmlCustomValueBinding
{
	public RSSCustomValueBinding()
	{
		super();
	}

	public RSSCustomValueBinding(CustomValueAccessStrategy customValuesGetter)
	{
		super(customValuesGetter);
	}
	
	/**
	 * Builds a new RSSDynamicSimpleValueHandler on each call, using the given namespace and name.
	 */
	@Override
	protected AttributedFieldHandler getValueHandler(String namespace, OverridableName overridableField)
	{
		return new RSSDynamicSimpleValueHandler(namespace, overridableField);
	}
}
