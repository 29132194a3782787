/*
 * Static helper returning an XMLSecEndElement as a StAX EndElement event, via its own
 * asEndElement.
 */
package org.apache.xml.security.stax.ext.stax;

import javax.xml.stream.events.EndElement;

public final class XMLSecEndElement$_CC {

    public static EndElement $default$asEndElement(XMLSecEndElement xmlSecEndElement) {
        // A null argument throws NullPointerException.
        return xmlSecEndElement.asEndElement();
    }
}
