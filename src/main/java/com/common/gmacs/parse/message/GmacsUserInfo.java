package com.common.gmacs.parse.message;

/**
 * The logged-in user's profile as the app hands it to the SDK.
 */
public class GmacsUserInfo {
    public String userId;
    public String userName;
    public String avatar;
    public int userSource;
    public int userType;
}
