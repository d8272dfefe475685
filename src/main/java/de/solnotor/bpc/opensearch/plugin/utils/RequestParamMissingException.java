/*
 * Checked exception whose message names the missing request parameter; handlers return that
 * message as a BAD_REQUEST body.
 */
package de.solnotor.bpc.opensearch.plugin.utils;

public class RequestParamMissingException extends Exception {

    public RequestParamMissingException(String paramName){
        super("Request parameter '" + paramName + "' is missing.");
    }
}
