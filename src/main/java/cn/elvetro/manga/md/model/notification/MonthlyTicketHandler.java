/*
 * Fills a ticket-expiry alert with the ticket count and days given at construction, and opens the
 * main screen on tap.
 */
package cn.elvetro.manga.md.model.notification;

import android.content.Intent;

import cn.elvetro.manga.md.activity.ActivityMain;
import cn.elvetro.wbk.ui.R;

public class MonthlyTicketHandler implements Notifier.Handler {

    private int ticketCount;
    private int ticketDays;

    /**
     * Private, so both values are always supplied.
     */
    private MonthlyTicketHandler() {

    }

    public MonthlyTicketHandler(int ticketCount, int ticketDays) {
        this.ticketCount = ticketCount;
        this.ticketDays = ticketDays;
    }

    @Override
    public boolean handle(Notifier notifier) {
        NotificationData data = notifier.getData();
        data.notifyId = 112;
        data.title = notifier.getContext().getString(R.string.manga_ticket_expire_title);
        // The expiry message is formatted with ticketCount first and ticketDays second, under the
        // fixed id set above.
        data.text = notifier.getContext().getString(R.string.manga_ticket_expire_msg, ticketCount, ticketDays);
        Intent intent = new Intent(notifier.getContext(), ActivityMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notifier.withId(data.notifyId, intent);
        return true;
    }
}
