package cn.com.chinatelecom.gateway.lib.model;

/**
 * A server answer: result 0 is success, msg describes it.
 */
public class BaseResModel {
    public int result = -1;
    public String msg;
}
