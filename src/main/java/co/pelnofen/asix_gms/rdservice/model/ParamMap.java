/*
 * Holds a mutable string map; getParams returns the field itself, so callers' puts change this
 * object.
 */
package co.pelnofen.asix_gms.rdservice.model;

import java.util.HashMap;
import java.util.Map;

public class ParamMap {

    Map<String, String> params = new HashMap<>();

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

}
