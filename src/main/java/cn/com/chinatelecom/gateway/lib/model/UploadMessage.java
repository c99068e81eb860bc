package cn.com.chinatelecom.gateway.lib.model;

/**
 * Whether a request switched to cellular ("0" no, "1" yes, "2" failed) and when.
 */
public class UploadMessage {
    public String isSwitch = "";
    public String time = "";
}
