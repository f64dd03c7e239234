package app.zenvario.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of a heartbeat answer: a dialog (type 1) or a floating tip (type 2), with the texts,
 * buttons and timing it is shown with. It is parcelled as the JSON it was read from.
 */
public class ConfigItem implements Parcelable {
    public int type;
    public String tip;
    public ConfigDetail detail;
    public int seconds;
    public int sortOrder;
    public int triggerSeconds;
    public List<ButtonItem> buttons = new ArrayList<>();
    public Policy policy;
    public String publicPolicyText;
    public String countdownTemplate;
    public String warmTipTemplate;
    public List<String> warmTips = new ArrayList<>();
    /**
     * The exact JSON this item was parsed from; the parcel carries only this.
     */
    private String source;

    /**
     * A dialog button; action is "wssfxx", "exit_game" or "exit_popup".
     */
    public static class ButtonItem {
        /**
         * Read as-is from the JSON; an absent key gives "".
         */
        public String action;
        public String text;
    }

    /**
     * Whether the dialog offers to switch account, and the text of that link.
     */
    public static class Policy {
        public boolean enabled;
        public String text;
    }

    /**
     * Returns null for a null object; absent keys give empty texts, 0 and empty lists.
     */
    public static ConfigItem parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        ConfigItem item = new ConfigItem();
        // Parcelling re-parses this string, so fields changed after parse do not survive a parcel
        // round trip.
        item.source = json.toString();
        item.type = json.optInt("type");
        item.tip = json.optString("tip");
        // null when there is no "detail" object.
        item.detail = ConfigDetail.parse(json.optJSONObject("detail"));
        item.seconds = json.optInt("seconds");
        item.sortOrder = json.optInt("sort");
        item.triggerSeconds = json.optInt("trigger");
        JSONArray buttons = json.optJSONArray("buttons");
        for (int i = 0; buttons != null && i < buttons.length(); i++) {
            JSONObject b = buttons.optJSONObject(i);
            // Entries that are not objects are skipped, so buttons can be shorter than the JSON
            // array.
            if (b != null) {
                ButtonItem button = new ButtonItem();
                button.action = b.optString("action");
                button.text = b.optString("text");
                item.buttons.add(button);
            }
        }
        JSONObject policy = json.optJSONObject("policy");
        // policy stays null when the key is absent, not an empty Policy.
        if (policy != null) {
            item.policy = new Policy();
            item.policy.enabled = policy.optBoolean("enabled");
            item.policy.text = policy.optString("text");
        }
        item.publicPolicyText = json.optString("public_policy_text");
        item.countdownTemplate = json.optString("countdown_template");
        item.warmTipTemplate = json.optString("warm_tip_template");
        JSONArray warmTips = json.optJSONArray("warm_tips");
        for (int i = 0; warmTips != null && i < warmTips.length(); i++) {
            // Entries that are not strings are added in their string form, so the list keeps the
            // array's length.
            item.warmTips.add(warmTips.optString(i));
        }
        return item;
    }

    @Override
    public String toString() {
        return "ConfigItem{type=" + type + ", seconds=" + seconds + ", sort=" + sortOrder
                + ", trigger=" + triggerSeconds + ", buttons=" + buttons.size() + ", tip='" + tip + "'}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the source JSON is written; createFromParcel rebuilds every field from it.
        dest.writeString(source);
    }

    public static final Creator<ConfigItem> CREATOR = new Creator<ConfigItem>() {
        @Override
        public ConfigItem createFromParcel(Parcel in) {
            try {
                return parse(new JSONObject(in.readString()));
            } catch (JSONException e) {
                // the string was written by JSONObject.toString, so this does not happen
                throw new IllegalStateException(e);
            }
        }

        @Override
        public ConfigItem[] newArray(int size) {
            return new ConfigItem[size];
        }
    };
}
