package com.calbeto.data.api.marshalling.extension.config;

import com.calbeto.data.api.objects.Feed;

/**
 * Definition parser for a list element, which is an extention of
 * the base extension group definition parser.
 */
public class ListDefinitionParser extends BaseExtensionGroupDefinitionParser {

    /**
     * the extended type element
     */
    @Override
    protected Class getExtendedType() {
        // The class attribute of a list must resolve to Feed or a subtype.
        return Feed.class;
    }
}
