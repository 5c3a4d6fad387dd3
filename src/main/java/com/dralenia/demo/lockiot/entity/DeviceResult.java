/*
 * Builds a device record from a JSON object, given as text or already parsed: id, name, two flags
 * and its list of actions. The object parse runs two independent steps, so a failure reading the
 * basic fields does not stop the actions from being read.
 */
package com.dralenia.demo.lockiot.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceResult {
    public int id;
    public String name;
    public boolean isAdmin = false;
    public boolean rentalDevice = false;
    public ArrayList<ActionDeviceResult> actions;

    public DeviceResult(String content) {
        parse(content);
    }
    public DeviceResult(JSONObject obj) {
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
     * Basic fields are read in order. A missing Name, for example, leaves name null and both flags
     * false even if those keys are present.
     */
    private void parse(JSONObject obj) {
        try {
            id = obj.getInt("Id");
            name = obj.getString("Name");
            isAdmin = obj.getBoolean("IsAdmin");
            rentalDevice = obj.getBoolean("RentalDevice");
        } catch (Exception e) {

        }
        try {
            // The list is created before the Actions lookup, so actions is empty rather than null
            // when the key is missing. It stays null only if the text itself fails to parse. Each
            // action is printed to standard output as it is added.
            actions = new ArrayList<ActionDeviceResult>();
            JSONArray array = obj.getJSONArray("Actions");
            for (int i = 0; i < array.length(); i++) {
                ActionDeviceResult actionDeviceResult = new ActionDeviceResult( array.getJSONObject(i) );
                System.out.println(actionDeviceResult.toString());
                actions.add(actionDeviceResult);
            }
        } catch (Exception e) {

        }
    }
}
