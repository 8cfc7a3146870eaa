/*
 * Base class for the binding builders: it keeps the payload form passed in at construction, and
 * subclasses read it to get handlers and names for that form.
 */
package com.calbeto.data.api.marshalling.extension.binding.factory;

import com.calbeto.data.api.marshalling.PayloadForm;

public abstract class AbstractBindingBuilder implements FieldBindingBuilder {

    private PayloadForm payloadForm;

    protected AbstractBindingBuilder(PayloadForm payloadForm) {
        this.payloadForm = payloadForm;
    }

    protected PayloadForm getPayloadForm() {
        return payloadForm;
    }

}
