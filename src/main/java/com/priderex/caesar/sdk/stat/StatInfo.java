package com.priderex.caesar.sdk.stat;

/**
 * One recorded stat event, as PriderexStatController builds it and PriderexDBManager stores it.
 * Stat types: 1 session, 2 page, 3 event, 4 timed event, 5 given duration, 6 launch.
 */
public class StatInfo {
	
	/** Row id in the stat table; set on insert and when the record is read back, null before. */
	private Long id;
	
	private String statName;
	
	private int statType;
	
	/** The event params as a JSON object string, or "" when there are none. */
	private String params;
	
	private String account;
	
	private int accountType;
	
	private String appVersion;
	
	private long timeStart;
	
	private long timeEnd;
	
	private long timeCost;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getStatName() {
		return statName;
	}

	public void setStatName(String statName) {
		this.statName = statName;
	}

	public int getStatType() {
		return statType;
	}

	public void setStatType(int statType) {
		this.statType = statType;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public int getAccountType() {
		return accountType;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public long getTimeStart() {
		return timeStart;
	}

	public void setTimeStart(long timeStart) {
		this.timeStart = timeStart;
	}

	public long getTimeEnd() {
		return timeEnd;
	}

	public void setTimeEnd(long timeEnd) {
		this.timeEnd = timeEnd;
	}

	public long getTimeCost() {
		return timeCost;
	}

	public void setTimeCost(long timeCost) {
		this.timeCost = timeCost;
	}
}
