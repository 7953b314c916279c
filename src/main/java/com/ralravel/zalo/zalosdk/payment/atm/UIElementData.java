package com.ralravel.zalo.zalosdk.payment.atm;

public class UIElementData {
    private int type;
    private int position;
    private String id;

    public UIElementData(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
