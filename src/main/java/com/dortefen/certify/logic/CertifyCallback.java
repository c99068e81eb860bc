/*
 * Callback that receives a result code and a data string when certification ends.
 */
package com.dortefen.certify.logic;

public interface CertifyCallback {

    void onCertifyResult(int code, String data);

}
