package app.zenvario.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "result" of the last heartbeat answer. Its lists are never null.
 */
public class ReportInfo {
    public String token;
    public int tipCount;
    public int totalSeconds;
    public int interval;
    public List<ConfigItem> beans;
    public List<ConfigItem> pending;
    public ConfigItem fallbackItem;

    public ReportInfo() {
        reset();
    }

    /**
     * Replaces the stored answer; a null result (or absent keys) leaves it empty.
     */
    public void parse(JSONObject result) {
        // Reset first so a field missing from the new answer does not keep its old value.
        reset();
        if (result == null) {
            return;
        }
        token = result.optString("token");
        tipCount = result.optInt("tip_count");
        totalSeconds = result.optInt("total_seconds");
        interval = result.optInt("interval");
        beans = parseItems(result.optJSONArray("beans"));
        pending = parseItems(result.optJSONArray("pending"));
        // null when the answer has no "fallback" object.
        fallbackItem = ConfigItem.parse(result.optJSONObject("fallback"));
    }

    /**
     * Back to the empty state: no token, zero counts, empty lists, no fallback item.
     */
    public void reset() {
        token = "";
        tipCount = 0;
        totalSeconds = 0;
        interval = 0;
        // New lists, so lists handed out earlier keep the old items.
        beans = new ArrayList<>();
        pending = new ArrayList<>();
        fallbackItem = null;
    }

    private static List<ConfigItem> parseItems(JSONArray array) {
        List<ConfigItem> items = new ArrayList<>();
        // Entries that are not objects are skipped. A null array gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            ConfigItem item = ConfigItem.parse(array.optJSONObject(i));
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }
}
