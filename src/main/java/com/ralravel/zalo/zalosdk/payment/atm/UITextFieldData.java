package com.ralravel.zalo.zalosdk.payment.atm;

public class UITextFieldData extends UIElementData {
    private String hintText;
    private int keyboardType;
    private int capitalizeType;
    private int inputType;

    public UITextFieldData() {
        this(1);
    }

    protected UITextFieldData(int type) {
        super(type);
    }

    public String getHintText() {
        return hintText;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
    }

    public void setKeyboardType(int keyboardType) {
        this.keyboardType = keyboardType;
    }

    public void setCapitalizeType(int capitalizeType) {
        this.capitalizeType = capitalizeType;
    }

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }
}
