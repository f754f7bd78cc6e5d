/*
 * Wraps a single free-text accident comment, serializes it under the key mainComment, and restores
 * it with fromJson, which gives null for null input or a missing key. The comment counts as filled
 * when the text is non-empty.
 */
package raldavik.de.cotrislauncher.damage.util;

import org.json.JSONException;
import org.json.JSONObject;

public class DamageMainComment implements CheckData {
    public String mainComment;

    //Konstruktor
    public DamageMainComment(String comment) {
        this.mainComment = comment;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("mainComment", mainComment);
            return obj;
        } catch (JSONException e) {
            return null;
        }
    }

    public static DamageMainComment fromJson(JSONObject jobj) {
        if (jobj == null) {
            return null;
        }
        try {
            return new DamageMainComment(
                    jobj.getString("mainComment")
            );
        } catch (JSONException e) {
            return null;
        }
    }


    /**
     * Requires a non-null comment; an empty string counts as not filled.
     */
    @Override
    public boolean isFilled() {
        return !mainComment.equals("");
    }
}
