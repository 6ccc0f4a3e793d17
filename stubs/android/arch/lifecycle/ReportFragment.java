/* Stand-in for android.arch.lifecycle (not served by the registry here): the members the support library 28 calls. */
package android.arch.lifecycle;

import android.app.Activity;

public class ReportFragment {
    /** The support library's SupportActivity reports its own lifecycle events; nothing to inject. */
    public static void injectIfNeededIn(Activity activity) {
    }
}
