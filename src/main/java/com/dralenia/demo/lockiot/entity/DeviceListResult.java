/*
 * Parses a reply object whose devices array holds device records into a list. It can then find
 * which device owns a given action by matching action ids.
 */
package com.dralenia.demo.lockiot.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceListResult
{
    public ArrayList<DeviceResult> list = new ArrayList<DeviceResult>();

    public DeviceListResult(String content) {
        parse(content);
    }

    /**
     * A missing devices key or a reply that is not an object leaves the list empty. A non-object
     * element stops the loop, keeping the devices read before it.
     */
    public void parse(String content) {
        try {
            JSONObject jsonObj = new JSONObject(content);
            JSONArray array = jsonObj.getJSONArray("devices");

            for (int i = 0; i < array.length(); i++) {
                DeviceResult obj = new DeviceResult( array.getJSONObject(i) );
                list.add( obj );
            }

        } catch (Exception e) {

        }
    }

    public boolean hasFirst() {
        return !list.isEmpty();
    }

    public DeviceResult getFirst() {
        return list.get(0);
    }

    /**
     * Returns the first device, in list order, that has any action with the same id, or null when
     * none matches. Actions that failed to parse keep id 0, so an argument with id 0 can match
     * them.
     */
    public DeviceResult find(ActionDeviceResult actionDeviceResult) {
        for ( DeviceResult pegDevice : this.list ) {
            for (ActionDeviceResult actionDevice:pegDevice.actions) {
                if (actionDevice.id == actionDeviceResult.id) {
                    return pegDevice;
                }
            }
        }
        return null;
    }
}
