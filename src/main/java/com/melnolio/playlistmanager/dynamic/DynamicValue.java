package com.melnolio.playlistmanager.dynamic;

import com.melnolio.playlistmanager.BroadcastActions;

public class DynamicValue {
    public int type = 0;
    private int operator = 0;
    public String text = "";
    public int firstOperator = 0;

    public DynamicValue() {
    }

    public DynamicValue(int type, int operator, String text) {
        this.type = type;
        this.operator = operator;
        this.text = text;
    }

    public int getOperator() {
        return operator;
    }

    /**
     * Recomputes from type rather than the current operator, so repeated calls with the same
     * operator give the same result instead of accumulating.
     */
    public void setOperator(int operator){
        this.operator = BroadcastActions.allowedOperator(type, operator);
    }
}
