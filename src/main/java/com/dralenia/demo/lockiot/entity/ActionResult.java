/*
 * Holds the common outcome of an action request: a status code plus optional user name, id, first
 * name and user id text. The constructor hands the reply to parse, which fills whichever keys are
 * present and leaves the rest at their null or -1 defaults. The nested enum gives names to the
 * status codes 0 through 4.
 */
package com.dralenia.demo.lockiot.entity;

import org.json.JSONObject;

public class ActionResult {
    /**
     * A value of -1 means no status was found. It stays when the reply is JSON without either
     * status key, or is neither JSON nor a plain integer.
     */
    public int status = -1;
    public enum PEIGAuthStatus {
        Working(0),
        Error(1),
        Authenticated(2),
        Start(3),
        NotAuthenticated(4);
        private int value;

        /**
         * Each constant carries its code, which getValue returns; for example, Authenticated gives
         * 2.
         */
        private PEIGAuthStatus(int Value) {
            this.value = Value;
        }
        public int getValue() {
            return value;
        }
    }


    public String user = null;
    public String draleniaId = null;

    public String firstName = null;

    public String userId = null;

    public ActionResult(String content) {
        parse(content);
    }

    /**
     * Content may be a JSON object or a bare integer. Where both spellings exist (Status/status,
     * User/userName, DraleniaId/draleniaId), the later check wins.
     */
    public void parse(String content) {
        try {
            JSONObject obj = new JSONObject(content);
            if (obj.has("Status")) {
                status = obj.getInt("Status");
            }
            if (obj.has("status")) {
                status = obj.getInt("status");
            }

            if (obj.has("User")) {
                user = obj.getString("User");
            }
            if (obj.has("userName")) {
                user = obj.getString("userName");
            }
            if (obj.has("firstName")) {
                firstName = obj.getString("firstName");
            }

            if (obj.has("DraleniaId")) {
                draleniaId = obj.getString("DraleniaId");
            }
            if (obj.has("draleniaId")) {
                draleniaId = obj.getString("draleniaId");
            }

            if (obj.has("userId")) {
                userId = obj.getString("userId");
            }

        } catch (Exception e) {
            // Reached when the text is not a JSON object, or when a present key cannot be read as
            // the needed type. A bare reply such as "2" then sets status to 2. JSON text fails
            // parseInt, so fields set before the failing key keep their values.
            try {
                status = Integer.parseInt(content);
            } catch (Exception nfe) {
            }
        }
    }

    public int getStatus() {
        return status;
    }

    public String getUser() {
        return user;
    }

    public String getDraleniaId() {
        return draleniaId;
    }

    @Override
    public String toString() {
        return "ActionResult{" +
                "status=" + status +
                ", user='" + user + '\'' +
                ", draleniaId='" + draleniaId + '\'' +
                '}';
    }
}
