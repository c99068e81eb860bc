package com.dortefen.xxzl.ianus.safety;

public interface StoreCodeApi {
    void fetchCode(String storeId, StoreCodeApi.StoreCodeCallback callback);

    /**
     * This interface has no methods. The fetched data is stored through SignatureConfig rather
     * than returned.
     */
    interface StoreCodeCallback {
    }
}
