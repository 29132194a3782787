/*
 * Static helper returning an XMLSecCharacters as a StAX Characters event, via its own
 * asCharacters.
 */
package org.apache.xml.security.stax.ext.stax;

import javax.xml.stream.events.Characters;

public final class XMLSecCharacters$_CC {

    public static Characters $default$asCharacters(XMLSecCharacters xmlSecCharacters) {
        // A null argument throws NullPointerException.
        return xmlSecCharacters.asCharacters();
    }
}
