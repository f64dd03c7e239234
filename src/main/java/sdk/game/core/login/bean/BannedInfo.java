/*
 * Carries the ban notice from a login answer. parse fills it from the JSON "result" object, and
 * the Parcelable members let it pass between Android components with its five fields kept in one
 * fixed order.
 */
package sdk.game.core.login.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The ban notice of a login answer (code 1100): its text, the two button texts and the action
 * code of each button. An empty positiveText means a single button.
 */
public class BannedInfo implements Parcelable {
    public String content;
    public String negativeText;
    public String positiveText;
    public int negativeAction;
    public int positiveAction;

    public BannedInfo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: the three strings, then the
     * negative action, then the positive action. A change to one side must be made on both.
     */
    protected BannedInfo(Parcel in) {
        content = in.readString();
        negativeText = in.readString();
        positiveText = in.readString();
        negativeAction = in.readInt();
        positiveAction = in.readInt();
    }

    /**
     * Reads the "result" object of a 1100 answer.
     */
    public static BannedInfo parse(JSONObject result) {
        // Missing keys do not throw: optString gives an empty string and optInt gives 0. An answer
        // without positive_text therefore yields the single-button form.
        BannedInfo info = new BannedInfo();
        info.content = result.optString("content");
        info.negativeText = result.optString("negative_text");
        info.positiveText = result.optString("positive_text");
        info.negativeAction = result.optInt("negative_action");
        info.positiveAction = result.optInt("positive_action");
        return info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        dest.writeString(negativeText);
        dest.writeString(positiveText);
        dest.writeInt(negativeAction);
        dest.writeInt(positiveAction);
    }

    public static final Creator<BannedInfo> CREATOR = new Creator<BannedInfo>() {
        @Override
        public BannedInfo createFromParcel(Parcel in) {
            return new BannedInfo(in);
        }

        @Override
        public BannedInfo[] newArray(int size) {
            return new BannedInfo[size];
        }
    };
}
