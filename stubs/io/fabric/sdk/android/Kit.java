// Stand-in for Fabric's io.fabric.sdk.android.Kit: a component Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {

    /**
     * The real Kit is generic and also declares getVersion.
     */
    public abstract String getIdentifier();
}
