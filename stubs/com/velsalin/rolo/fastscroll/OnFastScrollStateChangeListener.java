// Stand-in for the RecyclerView-FastScroll library (com.simplecityapps), which the app carried under its own
// package com.velsalin.rolo.fastscroll and which is missing here: told when a fast scroll starts and stops.
package com.velsalin.rolo.fastscroll;

public interface OnFastScrollStateChangeListener {
    void onFastScrollStart();

    void onFastScrollStop();
}
