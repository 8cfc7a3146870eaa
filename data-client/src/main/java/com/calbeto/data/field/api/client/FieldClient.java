/*
 * Builds a data-service client for Field objects whose endpoint can be nested under another data
 * type. With a referring class, requests go to data/<referring simple name>/Field; without one,
 * the base client picks the endpoint. The copy constructor takes the URL, authorization and data
 * class from another client, then copies its HTTP client and payload settings, so both clients
 * talk to the server the same way.
 */
package com.calbeto.data.field.api.client;

import com.calbeto.authentication.token.api.AuthorizationHeaderFactory;
import com.calbeto.data.api.client.DataServiceClient;
import com.calbeto.data.api.objects.DataObject;
import com.calbeto.data.field.api.data.objects.Field;

/**
 * Client for Fields.
 */
public class FieldClient extends DataServiceClient<Field> {

    private Class<? extends DataObject> referringClass;

    public FieldClient(DataServiceClient referringClient) {
        // The other client's data object class becomes the referring class, so this client's
        // endpoint is nested under that type.
        this(referringClient.getBaseUrl(), referringClient.getAuthorization(), referringClient.getDataObjectClass());

        // copy the connection settings of the referring client
        setHttpClient(referringClient.getHttpClient());
        setPayloadForm(referringClient.getPayloadForm());
        setAcceptCompression(referringClient.isAcceptCompression());
        setUseMethodOverrideOnPost(referringClient.isUseMethodOverrideOnPost());
    }

    public FieldClient(String baseUrl, AuthorizationHeaderFactory authorization, Class<? extends DataObject> referringClass) {
        super(baseUrl, authorization);
        this.referringClass = referringClass;
    }

    public Class<? extends DataObject> getReferringClass() {
        return referringClass;
    }

    @Override
    protected String getEndpointName() {
        if (referringClass != null) {
            // For a referring class named Order this gives data/Order/Field.
            return "data/" + referringClass.getSimpleName() + '/' + Field.class.getSimpleName();
        } else {
            return super.getEndpointName();
        }
    }

    @Override
    protected Class<Field> getGenericClass() {
        return Field.class;
    }
}
