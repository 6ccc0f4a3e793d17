/*
 * Mutable pair of an int index and a boolean flag, both public.
 */
package com.velsalin.rolo.ui.support;

public class IndexedFlag {

    public int index;
    public boolean enabled;

    public IndexedFlag(int index, boolean enabled) {
        this.index = index;
        this.enabled = enabled;
    }

}
