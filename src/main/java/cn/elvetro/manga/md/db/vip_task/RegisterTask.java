/*
 * Plain holder for one task row. RegisterTaskService builds one with only id set, stamps startTime
 * on the first beginTask or completeTask and endTime on each completeTask, and saves it with
 * insertOrReplace, so a save with the same id overwrites the row. The played span is endTime minus
 * startTime: from 10:00:00 to 10:05:00 it is 300000 ms, matching a duration of 300000.
 */
package cn.elvetro.manga.md.db.vip_task;

/**
 * Row of REGISTER_TASK: a VIP task (play an app for a while) with its app and the local timing:
 * startTime when the app was first opened for it, endTime when it was last seen running, duration
 * the time required in ms.
 */
public class RegisterTask {
	/**
	 * A primitive int, so a new RegisterTask() has id 0 until setId; the service always sets it
	 * before saving.
	 */
	private int id;
	/**
	 * Once set, the service never moves it: beginTask and completeTask fill it only when it is
	 * null.
	 */
	private java.util.Date startTime;
	private java.util.Date endTime;
	/**
	 * This and every field after it is boxed and stays null on a task the service creates, since
	 * the service sets only the id and the two times.
	 */
	private Integer vip;
	private Integer ticket;
	private Boolean completed;
	private Integer duration;
	private Integer appId;
	private String bootParam;
	private String logo;
	private String name;
	private String text;
	private Integer size;
	private String downUrl;

	public RegisterTask() {
	}

	public RegisterTask(int id, java.util.Date startTime, java.util.Date endTime, Integer vip, Integer ticket, Boolean completed, Integer duration, Integer appId, String bootParam, String logo, String name, String text, Integer size, String downUrl) {
		this.id = id;
		this.startTime = startTime;
		this.endTime = endTime;
		this.vip = vip;
		this.ticket = ticket;
		this.completed = completed;
		this.duration = duration;
		this.appId = appId;
		this.bootParam = bootParam;
		this.logo = logo;
		this.name = name;
		this.text = text;
		this.size = size;
		this.downUrl = downUrl;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public java.util.Date getStartTime() {
		return startTime;
	}

	public void setStartTime(java.util.Date startTime) {
		this.startTime = startTime;
	}

	public java.util.Date getEndTime() {
		return endTime;
	}

	public void setEndTime(java.util.Date endTime) {
		this.endTime = endTime;
	}

	public Integer getVip() {
		return vip;
	}

	public void setVip(Integer vip) {
		this.vip = vip;
	}

	public Integer getTicket() {
		return ticket;
	}

	public void setTicket(Integer ticket) {
		this.ticket = ticket;
	}

	public Boolean getCompleted() {
		return completed;
	}

	public void setCompleted(Boolean completed) {
		this.completed = completed;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public Integer getAppId() {
		return appId;
	}

	public void setAppId(Integer appId) {
		this.appId = appId;
	}

	public String getBootParam() {
		return bootParam;
	}

	public void setBootParam(String bootParam) {
		this.bootParam = bootParam;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	public String getDownUrl() {
		return downUrl;
	}

	public void setDownUrl(String downUrl) {
		this.downUrl = downUrl;
	}
}
