package com.melnolio.playlistmanager.dynamic;

import com.melnolio.playlistmanager.BroadcastActions;

public class DynamicValue {
    public int base = 0;
    private int current = 0;
    public String label = "";
    public int offset = 0;

    public DynamicValue() {
    }

    public DynamicValue(int base, int current, String label) {
        this.base = base;
        this.current = current;
        this.label = label;
    }

    public int getCurrent() {
        return current;
    }

    /**
     * Recomputes from base rather than current, so repeated calls with the same step give the same
     * result instead of accumulating.
     */
    public void applyStep(int step){
        current = BroadcastActions.combine(base, step);
    }
}
