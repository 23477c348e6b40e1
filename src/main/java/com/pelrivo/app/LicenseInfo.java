package com.pelrivo.app;

import java.util.HashMap;
import java.util.Map;

public class LicenseInfo {

	private boolean demo = false;
	private String licenseId = "";
	private String activationCode = "";
	private int appType = 0;
	private Map<Integer, Integer> itemsCount = new HashMap<Integer, Integer>();
	private int activationRevision = 0;
	private int validVersionCode = 0;
	private long validTillTime = 0;

	public boolean isDemo() {
		return demo;
	}

	public void setDemo(boolean isDemo) {
		this.demo = isDemo;
	}

	public String getLicenseId() {
		return licenseId;
	}

	public void setLicenseId(String licenseId) {
		this.licenseId = licenseId;
	}

	public String getActivationCode() {
		return activationCode;
	}

	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	public int getAppType() {
		return appType;
	}

	public void setAppType(int appType) {
		this.appType = appType;
	}

	public Map<Integer, Integer> getItemsCount() {
		return itemsCount;
	}

	public void setItemsCount(Map<Integer, Integer> itemsCount) {
		this.itemsCount = itemsCount;
	}

	public int getActivationRevision() {
		return activationRevision;
	}

	public void setActivationRevision(int activationRevision) {
		this.activationRevision = activationRevision;
	}

	public int getValidVersionCode() {
		return validVersionCode;
	}

	public void setValidVersionCode(int validVersionCode) {
		this.validVersionCode = validVersionCode;
	}

	public long getValidTillTime() {
		return validTillTime;
	}

	public void setValidTillTime(long validTillTime) {
		this.validTillTime = validTillTime;
	}

}
