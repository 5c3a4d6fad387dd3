/*
 * Holds a user's id, user name, first name and admin flag, read from a JSON object given as text
 * or already parsed.
 */
package com.dralenia.demo.lockiot.entity;

import org.json.JSONObject;

public class UserResult {
    public String name, id, firstName;
    public boolean isAdmin = false;

    public UserResult(String content) {
        parse(content);
    }
    public UserResult(JSONObject obj) {
        parse(obj);
    }

    public void parse(String content) {
        try {
            JSONObject obj = new JSONObject(content);
            parse(obj);
        } catch (Exception e) {

        }
    }

    /**
     * Reading stops at the first missing or mistyped key, so a missing Id leaves every field at
     * its default. A null argument is caught the same way.
     */
    private void parse(JSONObject obj) {
        try {
            id = obj.getString("Id");
            name = obj.getString("UserName");
            firstName = obj.getString("FirstName");
            isAdmin = obj.getBoolean("IsAdmin");
        } catch (Exception e) {

        }
    }
}
