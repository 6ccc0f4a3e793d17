/* Stand-in for android.arch.lifecycle (not served by the registry here): the members the support library 28 calls. */
package android.arch.lifecycle;

public interface LifecycleObserver {
    void onStateChanged(LifecycleOwner source, Lifecycle.Event event);
}
