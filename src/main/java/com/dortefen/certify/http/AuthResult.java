package com.dortefen.certify.http;

import org.json.JSONObject;

/**
 * Answer of a face-check request (auth): the vendor ("zhima", "tencent", "wuba" or "ali") and the
 * session data that vendor needs; when the ID number is bound to another account, whether an
 * appeal goes through the complaint form (shen) and the other account's id (tuid).
 */
public class AuthResult extends JsonWrapper {
    public AuthResult(JSONObject object) {
        super(object);
    }

    public boolean getShen() {
        return optBoolean("shen");
    }

    public String getTUID() {
        return optString("tuid");
    }

    public String getFaceType() {
        return optString("faceType");
    }

    public String getZmUrl() {
        return optString("zmUrl");
    }

    public String getBizNO() {
        return optString("bizNO");
    }

    public String getApiNonce() {
        return optString("apiNonce");
    }

    public String getApiAppId() {
        return optString("apiAppId");
    }

    public String getApiSign() {
        return optString("apiSign");
    }

    public String getAgreementNo() {
        return optString("agreementNo");
    }

    public String getCwToken() {
        return optString("cwToken");
    }

    public String getCwLabels() {
        return optString("cwLabels");
    }

    public String getOrderId() {
        return optString("orderId");
    }

    public String getName() {
        return optString("name");
    }

    public String getIdType() {
        return optString("idType");
    }

    public String getIdentityCard() {
        return optString("identityCard");
    }

    public String getClientIp() {
        return optString("clientIp");
    }

    public String getApiAppVersion() {
        return optString("apiAppVersion");
    }

    public String getApiUserId() {
        return optString("apiUserId");
    }

    public String getKeyLicence() {
        return optString("keyLicence");
    }

    public String getAliyunToken() {
        return optString("aliyunToken");
    }

    public String getAliyunTicketId() {
        return optString("aliyunTicketId");
    }
}
