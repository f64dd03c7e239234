package app.zenvario.model;

import org.json.JSONObject;

/**
 * The "detail" link of a config item: a title, a text and the page it opens.
 */
public class ConfigDetail {
    public String title;
    public String text;
    public String url;

    /**
     * Returns null when the item has no "detail" object.
     */
    public static ConfigDetail parse(JSONObject json) {
        // Given json.optJSONObject("detail"), which is null when the key is absent or not an
        // object.
        if (json == null) {
            return null;
        }
        ConfigDetail detail = new ConfigDetail();
        // Missing keys give empty strings, never null.
        detail.title = json.optString("title");
        detail.text = json.optString("text");
        detail.url = json.optString("url");
        return detail;
    }
}
