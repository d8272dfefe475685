/*
 * Extracts mandatory inputs from an OpenSearch RestRequest and turns their absence into checked
 * exceptions that REST handlers map to error responses. The query-parameter getter throws
 * RequestParamMissingException. The two body getters throw RequestBodyMissingException, and the
 * JSON variant parses the UTF-8 body through JsonUtil.asMap.
 */
package de.solnotor.bpc.opensearch.plugin.utils;

import java.io.IOException;
import java.util.Map;

import org.opensearch.rest.RestRequest;

public class RequestUtil {

    public static String getMandatoryQueryParamAsString(RestRequest request, String paramName) throws RequestParamMissingException {

        String paramValue = request.param(paramName, null);
        // An empty value, as in ?serverUUID=, counts as missing, just like an absent parameter.
        if(paramValue==null || paramValue.length() == 0){
            throw new RequestParamMissingException(paramName);
        }

        return paramValue;
    }

    public static String getMandatoryBodyAsString(RestRequest request) throws RequestBodyMissingException {

        if(request == null || !request.hasContent()){
            throw new RequestBodyMissingException("The content in the request body is missing.");
        }

        return request.content().utf8ToString();
    }

    public static Map<String,Object> getMandatoryJsonBodyAsMap(RestRequest request) throws RequestBodyMissingException {

        if(request == null || !request.hasContent()){
            throw new RequestBodyMissingException("The content in the request body is missing.");
        }

        try{
            Map<String,Object> map = JsonUtil.asMap(request.content().utf8ToString());
            if(map ==null){
                throw new RequestBodyMissingException("The content in the request body is empty.");
            }
            return map;

        }catch (IOException ex){
            // Any parse IOException is reported as invalid JSON, and the original exception is not
            // kept as the cause.
            throw new RequestBodyMissingException("The content in the request body is not a valid JSON.");
        }
    }
}
