package com.ralravel.zalo.zalosdk.oauth;

public class OauthResponse {

    private final long uId;
    private final String oauthCode;

    public OauthResponse(long uId, String oauthCode) {
        this.uId = uId;
        this.oauthCode = oauthCode;
    }

    public long getuId() {
        return uId;
    }

    public String getOauthCode() {
        return oauthCode;
    }

    // the oauth code is a credential: kept out of logs
    @Override
    public String toString() {
        return "OauthResponse{uId=" + uId + "}";
    }
}
