/*
 * Reports a "share_ticket" stat event with user id, cs_id, ticket id and share way, each as a
 * decimal string; ticket is sent under "ticket_id".
 */
package cn.elvetro.manga.md.stat;

public class ShareTicketEvent extends BaseEvent {
    public ShareTicketEvent(int uid, int cs_id, int ticket, int way) {
        putString("uid", Integer.toString(uid));
        putString("cs_id", Integer.toString(cs_id));
        putString("ticket_id", Integer.toString(ticket));
        putString("way", Integer.toString(way));
    }

    @Override
    public String getName() {
        return "share_ticket";
    }
}
