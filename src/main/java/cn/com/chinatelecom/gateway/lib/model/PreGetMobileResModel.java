package cn.com.chinatelecom.gateway.lib.model;

import java.util.List;

/**
 * Pre-login answer: the access code, its lifetime in seconds and the masked number; on 30002 the
 * urls to retry.
 */
public class PreGetMobileResModel extends BaseResModel {
    public List<String> urls;
    public String accessCode;
    public String operatorType;
    public long expiredTime;
    public String desenPhone;
}
