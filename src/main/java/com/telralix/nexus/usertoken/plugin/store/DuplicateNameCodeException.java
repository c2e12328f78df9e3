/*
 * Checked exception whose message names a repeated name-code.
 */
package com.telralix.nexus.usertoken.plugin.store;

public class DuplicateNameCodeException extends Exception {

    /**
     * A null nameCode appears as the text null in the message.
     */
    public DuplicateNameCodeException(String nameCode) {
        super("Duplicate name-code: " + nameCode);
    }
}
