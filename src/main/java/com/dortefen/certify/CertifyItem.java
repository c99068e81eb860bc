package com.dortefen.certify;

/**
 * The certification types. Each has the id that callers pass as "certify", the path of its
 * server API under authcenter/ and the page (fragment simple name) that CertifyActivity opens for
 * it. LIST and CENTER have no page: TransActivity opens them in the web workspace.
 */
public enum CertifyItem {
    LIST("-1", "list", null),
    CENTER("-2", "center", null),
    REALNAME("-4", "realname", "RealNameFragment"),
    ZHIMA("1", "zhima", "FaceAuthFragment2"),
    BANK("2", "bank", "BankAuthFragment"),
    LICENSE("3", "license", "LicenseErrorFragment"),
    LegalAuth("4", "legalauth", "LegalAuthFragment"),
    WX_PAY("5", "wxpay", "PayAuthFragment"),
    PUBACCOUNT("6", "pubaccount", "RouterFragment"),
    CHALEENGE("7", "challenge", "FaceAuthFragment"),
    FACEID("8", "faceid", "IdentityFormFragment");

    private final String id;
    private final String path;
    private final String fragment;
    private int status;

    CertifyItem(String id, String path, String fragment) {
        this.id = id;
        this.path = path;
        this.fragment = fragment;
    }

    /** The item with this id, or null for an unknown one. */
    public static CertifyItem value(String id) {
        for (CertifyItem item : values()) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getFragment() {
        return fragment;
    }

    /** Records the item's state as a page learns it (1 = passed). */
    public void setStatus(int status) {
        this.status = status;
    }
}
