/*
 * Reads from a JSON object reply the user's names, a PEIG id and two flags: whether the user has a
 * PEIG and whether they are a rental master.
 */
package com.dralenia.demo.lockiot.entity;

import org.json.JSONObject;

public class HasUserPeigResult {
    public String userName = null;
    public String firstName = null;
    public boolean hasPeig = false;
    public boolean rentalMaster = false;
    public String peigId = null;

    public HasUserPeigResult(String content) {
        parse(content);
    }

    /**
     * Keys are read in a fixed order in one try. A missing PeigId therefore leaves peigId null and
     * both flags false even if those keys exist.
     */
    public void parse(String content) {
        try {
            JSONObject obj = new JSONObject(content);
            userName = obj.getString("UserName");
            firstName = obj.getString("FirstName");
            peigId = obj.getString("PeigId");
            rentalMaster = obj.getBoolean("RentalMaster");
            hasPeig = obj.getBoolean("HasPeig");
        } catch (Exception e) {

        }
    }
}
