package com.ralravel.zalo.zalosdk.payment.atm;

public class CardInfo {
    private String bankCode;
    private String cardName;
    private String cardNumber;
    private String cardMonth;
    private String cardYear;

    public CardInfo(String bankCode, String cardName, String cardNumber, String cardMonth, String cardYear) {
        this.bankCode = bankCode;
        this.cardName = cardName;
        this.cardNumber = cardNumber;
        this.cardMonth = cardMonth;
        this.cardYear = cardYear;
    }

    public String getBankCode() {
        return bankCode;
    }

    public String getCardName() {
        return cardName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardMonth() {
        return cardMonth;
    }

    public String getCardYear() {
        return cardYear;
    }
}
