package com.dortefen.certify.http;

import org.json.JSONObject;

/**
 * The company and its legal person as the server knows them, for the licence and legal-person
 * forms; a can_*Input_no other than 0 locks that field.
 */
public class EnterpriseInfo extends JsonWrapper {
    public EnterpriseInfo(JSONObject object) {
        super(object);
    }

    public String getUserName() {
        return optString("userName");
    }

    public String getUserCardNo() {
        return optString("userCardNo");
    }

    public String getCompanyName() {
        return optString("companyName");
    }

    public String getCompanyRegNo() {
        return optString("companyRegNo");
    }

    public String getEnterpriseID() {
        return optString("enterpriseID");
    }

    public String getType() {
        return optString("type");
    }

    public int getCan_legalPersonNameInput_no() {
        return optInt("can_legalPersonNameInput_no");
    }

    public int getCan_legalPersonIdNoInput_no() {
        return optInt("can_legalPersonIdNoInput_no");
    }

    public int getCan_corpNameInput_no() {
        return optInt("can_corpNameInput_no");
    }

    public int getCan_corpNumberInput_no() {
        return optInt("can_corpNumberInput_no");
    }
}
