package com.dralenia.demo.lockiot.entity;

import java.util.ArrayList;

import org.json.JSONArray;

public class UserListResult
{
    public ArrayList<UserResult> list = new ArrayList<UserResult>();

    public UserListResult(String content) {
        parse(content);
    }

    public void parse(String content) {
        try {
            JSONArray array = new JSONArray(content);

            for (int i = 0; i < array.length(); i++) {
                UserResult obj = new UserResult( array.optJSONObject(i) );
                // Skips entries that are no object or whose Id or UserName could not be read, and
                // those whose name is the text "null".
                if (obj.name == null || obj.id == null) continue;
                if (obj.name.equals("null")) continue;


                list.add( obj );
            }

        } catch (Exception e) {

        }
    }

    public boolean hasFirst() {
        return !list.isEmpty();
    }

    /**
     * Check hasFirst first; an empty list throws IndexOutOfBoundsException.
     */
    public UserResult getFirst() {
        return list.get(0);
    }
}
