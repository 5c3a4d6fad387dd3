/*
 * Reads an id and label pair from a JSON object, given either as text or already parsed; both
 * constructors end in the same object parse.
 */
package com.dralenia.demo.lockiot.entity;

import org.json.JSONObject;

public class AutocompleteItemResult {
    public String id, label;

    public AutocompleteItemResult(String content) {
        parse(content);
    }
    public AutocompleteItemResult(JSONObject obj) {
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
     * If id is missing, label is not read either and both stay null.
     */
    private void parse(JSONObject obj) {
        try {
            id = obj.getString("id");
            label = obj.getString("label");
        } catch (Exception e) {

        }
    }
}
