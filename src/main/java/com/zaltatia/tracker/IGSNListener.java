package com.zaltatia.tracker;

public interface IGSNListener {
	void onInstallReferrer(String referrer);
}
