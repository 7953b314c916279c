package com.ralravel.zalo.zalosdk.payment.atm;

public class UIUpdateTextBtn extends UIElementData {
    private String txtBtn;

    public UIUpdateTextBtn() {
        super(5);
    }

    public String getTxtBtn() {
        return txtBtn;
    }

    public void setTxtBtn(String txtBtn) {
        this.txtBtn = txtBtn;
    }
}
