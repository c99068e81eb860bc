/*
 * Maps the SIM operator code from TelephonyManager to an int carrier type. The code first becomes
 * a string label, and the label then becomes 1, 2 or 3. The result is 5 when no operator can be
 * read or the code is not listed.
 */
package com.dortefen.xxzl.ianus.safety;

import android.content.Context;
import android.telephony.TelephonyManager;

public class CarrierUtils {

    public static int getCarrierType(Context context) {
        //获取SIM卡运营商
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager leaves simOperator null, so the method goes straight to the
        // default of 5.
        String simOperator = null;
        if (tm != null) {
            simOperator = tm.getSimOperator();
        }
        // 无法获取运营商时返回5
        int simCardType = 5;
        if (simOperator != null) {
            String type = null;
            // Any code not listed, including an empty string, leaves type null, so the result
            // stays 5.
            switch (simOperator) {
                case "46000":
                case "46002":
                case "46007":
                    type = "CMCC";
                    break;
                case "46001":
                case "46006":
                    type = "CUCC";
                    break;
                case "46003":
                case "46005":
                case "46011":
                    type = "CTCC";
                    break;
                case "46020":
                    type = "GT";
                    break;
            }
            if (type != null) {
                switch (type) {
                    case "CMCC":
                        simCardType = 1;
                        break;
                    case "CUCC":
                        simCardType = 3;
                        break;
                    // The "CTCC" and "GT" labels both give 2, so callers cannot tell them apart
                    // from the result.
                    case "CTCC":
                        simCardType = 2;
                        break;
                    case "GT":
                        simCardType = 2;
                        break;
                }
            }
        }
        return simCardType;
    }
}
