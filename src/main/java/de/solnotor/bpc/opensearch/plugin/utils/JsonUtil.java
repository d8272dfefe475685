/*
 * Converts between JSON text or bytes and plain Java maps and lists, using the OpenSearch XContent
 * JSON builder and parser. Map-to-string goes through an XContentBuilder. The parse methods create
 * a parser with an empty named registry and a deprecation handler that throws on unsupported
 * operations, read one map or list, and close the parser. Every method returns null for null input
 * instead of throwing, and asListOfMaps builds on asList.
 */
package de.solnotor.bpc.opensearch.plugin.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.Strings;
import org.opensearch.common.bytes.BytesReference;
import org.opensearch.common.logging.Loggers;
import org.opensearch.common.xcontent.DeprecationHandler;
import org.opensearch.common.xcontent.NamedXContentRegistry;
import org.opensearch.common.xcontent.XContentBuilder;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.common.xcontent.XContentParser;
import org.opensearch.common.xcontent.json.JsonXContent;

public class JsonUtil {

    private static final Logger LOG = Loggers.getLogger(JsonUtil.class, "os-bpc-plugin");

    public static String asJsonString(Map<String, Object> map) throws IOException {
        LOG.debug("asJsonString map=...");

        // A null map yields null, not the text "null".
        if(map==null)
            return null;

        XContentBuilder builder = XContentFactory.jsonBuilder();
        builder.map(map);

        //Convert Map to JSON
        return asJsonString(builder);
    }

    public static String asJsonString(XContentBuilder builder) throws IOException {
        LOG.debug("asJsonString builder=...");
        return Strings.toString(builder);
    }

    public static Map<String,Object> asMap(String jsonString) throws IOException {
        LOG.debug("asMap jsonString=...");

        // Only null is guarded here. An empty string is still handed to the parser, unlike asList,
        // which also returns null for empty input.
        if(jsonString!=null) {
            try (XContentParser parser = JsonXContent.jsonXContent.createParser(NamedXContentRegistry.EMPTY, DeprecationHandler.THROW_UNSUPPORTED_OPERATION, jsonString)) {
                return parser.map();
            }
        }

        return null;
    }

    public static Map<String,Object> asMap(BytesReference bytesReference) throws IOException {
        LOG.debug("asMap bytesReference=...");

        if(bytesReference!=null) {
            // The parser and the stream are closed by try-with-resources after map() has read it fully.
            try (final InputStream bytesReferenceInputStream = bytesReference.streamInput();
                 XContentParser parser = JsonXContent.jsonXContent.createParser(NamedXContentRegistry.EMPTY, DeprecationHandler.THROW_UNSUPPORTED_OPERATION, bytesReferenceInputStream)) {
                return parser.map();
            }
        }

        return null;
    }

    public static List<Object> asList(String jsonString) throws IOException {
        LOG.debug("asList jsonString=...");

        // Both null and empty strings return null without creating a parser.
        if(!StringUtil.isNullOrEmpty(jsonString)) {
            try (XContentParser parser = JsonXContent.jsonXContent.createParser(NamedXContentRegistry.EMPTY, DeprecationHandler.THROW_UNSUPPORTED_OPERATION, jsonString)) {
                return parser.list();
            }
        }

        return null;
    }

    /**
     * Tries to parse the contents of the JSON as list of maps.
     * Entries that are not maps are skipped; returns null if no map was found.
     */
    public static List<Map<String,Object>> asListOfMaps(String jsonString) throws IOException {
        // Example: for [1, {"a":2}, "x"] the result is a one-element list holding {a=2}.
        List<Map<String,Object>> result = null;
        List<Object> listOfObjects = asList(jsonString);
        if(listOfObjects!=null) {
            for (Object object : listOfObjects) {
                if(object instanceof Map) {
                    if(result==null){
                        result = new ArrayList<>();
                    }
                    // The cast is unchecked; the keys of a parsed JSON object are strings, so the
                    // entry can be treated as String-keyed.
                    result.add((Map<String, Object>) object);
                }
            }
        }

        return result;
    }

}
