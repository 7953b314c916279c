package com.ralravel.zalo.zalosdk.payment.direct;

/**
 * Submits a telco card (channel: the telco's code).
 */
class SubmitMobileCardTask extends SubmitZingCardTask {

	SubmitMobileCardTask() {
		path = "/mobilecard";
	}
}
