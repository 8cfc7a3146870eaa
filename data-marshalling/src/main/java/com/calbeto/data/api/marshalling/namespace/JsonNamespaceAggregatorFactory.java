/*
 * Uses the base factory's aggregator lists unchanged, tagged with the JSON payload form.
 */
package com.calbeto.data.api.marshalling.namespace;

import com.calbeto.data.api.marshalling.PayloadForm;

public class JsonNamespaceAggregatorFactory extends NamespaceAggregatorFactory {

	public JsonNamespaceAggregatorFactory() {
		super(PayloadForm.JSON);
	}

}
