package com.ralravel.zalo.zalosdk.payment.atm;

public class UICaptchaData extends UITextFieldData {
    private String captchaImage;
    private String captchImageLink;

    public UICaptchaData() {
        super(2);
    }

    public String getCaptchaImage() {
        return captchaImage;
    }

    public void setCaptchaImage(String captchaImage) {
        this.captchaImage = captchaImage;
    }

    public String getCaptchImageLink() {
        return captchImageLink;
    }

    public void setCaptchImageLink(String captchImageLink) {
        this.captchImageLink = captchImageLink;
    }
}
