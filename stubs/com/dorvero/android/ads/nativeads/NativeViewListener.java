// Stand-in for the VMAX ad SDK's native view listener (not served): told whether a native ad view attached.
package com.dorvero.android.ads.nativeads;

import android.view.ViewGroup;

public interface NativeViewListener {
    void onAttachSuccess(ViewGroup viewGroup);

    void onAttachFailed(String error);
}
