/*
 * Base for the logic singletons: empty init and destroy hooks, plus a TAG taken from the runtime
 * class name.
 */
package com.rentafen.gmacs;

public abstract class BaseLogic {

    protected final String TAG = getClass().getSimpleName();

    public BaseLogic() {

    }

    public void init() {

    }

    public void destroy() {

    }
}
