/*
 * Lets Jackson bind an arbitrary JSON object: @JsonAnySetter sends every property into an
 * insertion-ordered map and @JsonAnyGetter writes the same entries back, so unknown fields survive
 * a round trip in their order.
 */
package com.soldevia.rdm.security.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/** A caller app the server whitelists; its fields are kept as the server sends them. */
public class WhitelistedCallerAppDetail {
    private final Map<String, Object> details = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getDetails() {
        // Returns the live map, so changes made by a caller are written out on serialisation.
        return details;
    }

    @JsonAnySetter
    public void setDetail(String name, Object value) {
        // A repeated name replaces the earlier value but keeps the entry's first position.
        details.put(name, value);
    }
}
