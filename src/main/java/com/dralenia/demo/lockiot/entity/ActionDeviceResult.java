/*
 * Turns one device action record from a JSON reply into public fields. One constructor takes the
 * raw reply as an array and uses only its first element. The other takes an object that is already
 * parsed. Both feed the same parse step, which leaves fields at their defaults when anything
 * fails.
 */
package com.dralenia.demo.lockiot.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionDeviceResult {
    public int id;
    public int type;
    public String authId;
    public String user;
    public String ident;
    public String created;
    public String message;

    /**
     * An empty array, or text that is not a JSON array, leaves id and type at 0 and every string
     * null. Elements after the first are ignored.
     */
    public ActionDeviceResult(String content) {
        try {
            JSONArray array = new JSONArray(content);
            if (array.length() > 0) {
                JSONObject obj = array.getJSONObject(0);
                parse( obj );
            }
        } catch (JSONException e) {

        }
    }
    public ActionDeviceResult(JSONObject obj) {
        parse( obj );
    }

    /**
     * Fields are read in the order shown inside one try, so the first missing or mistyped key
     * stops reading. For example, a missing Message leaves message and created null while id
     * through ident are already set.
     */
    private void parse( JSONObject obj ) {
        try {
            id = obj.getInt("Id");
            type = obj.getInt("Type");
            authId = obj.getString("AuthId");
            user = obj.getString("User");
            ident = obj.getString("Ident");
            message = obj.getString("Message");
            created = obj.getString("Created");
        } catch (Exception e) {

        }
    }

    @Override
    public String toString() {
        return "ActionResult{" +
                "id=" + id +
                ", type=" + type +
                ", authId='" + authId + '\'' +
                ", user='" + user + '\'' +
                ", ident='" + ident + '\'' +
                ", created='" + created + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
