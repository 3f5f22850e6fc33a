package tk.beldavio.android.deprecatedutils.rest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity which can be loaded from json
 */
public interface JsonDeserializable {
    /**
     * Load the information from the given jsonObject
     *
     * @param json a json object representing the data
     */
    void fromJson(JSONObject json) throws JSONException;

}
