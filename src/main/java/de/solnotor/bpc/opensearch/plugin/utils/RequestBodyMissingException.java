/*
 * Checked exception that RequestUtil throws when a request body is absent, empty or not valid
 * JSON.
 */
package de.solnotor.bpc.opensearch.plugin.utils;

public class RequestBodyMissingException extends Exception {

    public RequestBodyMissingException(String message) {
        super(message);
    }
}
