/*
 * A QName subclass with private construction, so its only instance is the fixed text-content key
 * below.
 */
package com.calbeto.data.api.marshalling.extension.handler.factory;

import javax.xml.namespace.QName;

public class QNameConstant extends QName {

    public static final QNameConstant XML_TEXT_CONTENT =
            new QNameConstant("<<XML_TEXT_CONTENT>>");

    private QNameConstant(String key) {
        super(key);
    }
}
