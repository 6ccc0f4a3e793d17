/* Stand-in for android.arch.lifecycle (not served by the registry here): the members the support library 28 calls. */
package android.arch.lifecycle;

public abstract class ViewModel {
    protected void onCleared() {
    }
}
