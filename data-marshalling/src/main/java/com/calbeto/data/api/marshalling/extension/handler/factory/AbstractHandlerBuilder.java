/*
 * Holds the payload form chosen at construction so one builder class can serve several forms, read
 * back through getPayloadForm.
 */
package com.calbeto.data.api.marshalling.extension.handler.factory;

import com.calbeto.data.api.marshalling.PayloadForm;

public abstract class AbstractHandlerBuilder implements FieldHandlerBuilder {
    private PayloadForm payloadForm;

    protected AbstractHandlerBuilder(PayloadForm payloadForm) {
        this.payloadForm = payloadForm;
    }
    
    protected PayloadForm getPayloadForm(){
    	return payloadForm;
    }
}
