/*
 * Common contract for records that render themselves as JSON text.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.io.IOException;

public interface OpenSearchPluginDTO {

    String asJsonString()
        throws IOException;
}
