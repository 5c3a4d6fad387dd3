package com.dralenia.demo.lockiot.entity;

import org.json.JSONObject;

public class ActionAuthResult extends ActionResult {
    public String authId;
    public String redirectUrl;

    /**
     * The base constructor parses status, user and draleniaId first. Then authId is read before
     * redirectUrl, so a missing authId leaves both null.
     */
    public ActionAuthResult(String content) {
        super(content);
        try {
            JSONObject obj = new JSONObject(content);
            authId = obj.getString("authId");
            redirectUrl = obj.getString("redirectUrl");
        } catch (Exception e) {

        }
    }

    public String getAuthId() {
        return authId;
    }
    public String getRedirectUrl() {
        return redirectUrl;
    }

    @Override
    public String toString() {
        return "ActionAuthResult{" +
                "status=" + status +
                ", user='" + user + '\'' +
                ", draleniaId='" + draleniaId + '\'' +
                ", authId='" + authId + '\'' +
                ", redirectUrl='" + redirectUrl + '\'' +
                '}';
    }
}
