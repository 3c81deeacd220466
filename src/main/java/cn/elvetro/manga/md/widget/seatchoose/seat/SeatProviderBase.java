/*
 * Adds one optional listener to a seat provider; notifyListener tells it that the seats changed
 * and does nothing when no listener is set.
 */
package cn.elvetro.manga.md.widget.seatchoose.seat;

public abstract class SeatProviderBase implements SeatProvider {
	public interface SeatListener {
		void onSeatChanged();
	}
	
	private SeatListener listener;
	
	public void setListener(SeatListener l) {
		listener = l;
	}
	
	public void notifyListener() {
		if (listener != null) {
			listener.onSeatChanged();
		}
	}
}
