/*
 * Background task that sends one user's status report for a ticket through
 * ApiClient.reportUserTip, with values fixed at construction, and returns nothing.
 */
package cn.elvetro.manga.logic;

import cn.elvetro.manga.util.BaseAsyncTask;

public class TicketUpdateTask extends BaseAsyncTask {

	private int userId;
	private int ticketId;
	private int status = 0;
	
	public TicketUpdateTask(int userId, int ticketId, int status) {
		this.userId = userId;
		this.ticketId = ticketId;
		this.status = status;
	}
	
	protected Void runTask(Void... params) {
		ApiClient client = new ApiClient();
		client.reportUserTip(userId, ticketId, status);
		return null;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return runTask((Void[])params);
	}

}
