package com.common.gmacs.parse.contact;

/**
 * What the user noted about a contact.
 */
public class Remark {
    public String remark_name;
    public String remark_telephone;
    public String description;
    public Integer business_source;
}
