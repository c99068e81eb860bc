/*
 * Plain data holder carrying one public string field and no behavior.
 */
package com.rentafen.chat;

public class Extra {
    public String isQiangKeHu;
}
