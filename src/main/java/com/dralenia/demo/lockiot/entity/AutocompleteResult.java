/*
 * Parses a JSON array reply into a list of id and label items, one per element, kept in array
 * order.
 */
package com.dralenia.demo.lockiot.entity;

import java.util.ArrayList;

import org.json.JSONArray;

public class AutocompleteResult
{
    public ArrayList<AutocompleteItemResult> list = new ArrayList<AutocompleteItemResult>();

    public AutocompleteResult(String content) {
        parse(content);
    }

    /**
     * Text that is not an array leaves the list empty. A non-object element stops the loop,
     * keeping the items added before it. Each call appends to the existing list.
     */
    public void parse(String content) {
        try {
            JSONArray array = new JSONArray(content);
            for (int i = 0; i < array.length(); i++) {
                AutocompleteItemResult obj = new AutocompleteItemResult( array.getJSONObject(i) );
                list.add( obj );
            }

        } catch (Exception e) {

        }
    }

    public boolean hasFirst() {
        return !list.isEmpty();
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, so check hasFirst first.
     */
    public AutocompleteItemResult getFirst() {
        return list.get(0);
    }
}
