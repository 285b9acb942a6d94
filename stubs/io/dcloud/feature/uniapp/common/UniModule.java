// Stand-in for the uni-app runtime: the base of a native module that JavaScript calls.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    /** The page instance the module belongs to; the runtime sets it when it creates the module. */
    public UniSDKInstance mUniSDKInstance;
}
