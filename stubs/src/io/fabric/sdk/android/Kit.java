// Stand-in for Fabric's kit base class (io.fabric.sdk.android:fabric, Fabric repository, not on Maven Central).
package io.fabric.sdk.android;

/**
 * Unlike Fabric's Kit, this one declares no abstract methods.
 */
public abstract class Kit {
}
