package com.ralravel.zalo.zalosdk.model;

public class BankInfo {
	public String icon;
	public String bankName;
	public int opt;
	public String bankCode;
	public String nameDisplay;
	public String payUrl;
	public int isPayWeb;

	public BankInfo(String icon, String bankName, int opt, String bankCode,
			String nameDisplay, String payUrl, int isPayWeb) {
		this.icon = icon;
		this.bankName = bankName;
		this.opt = opt;
		this.bankCode = bankCode;
		this.nameDisplay = nameDisplay;
		this.payUrl = payUrl;
		this.isPayWeb = isPayWeb;
	}
}
