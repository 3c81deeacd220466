package cn.elvetro.manga.logic;

import cn.elvetro.manga.md.model.json.KeyValue;
import cn.elvetro.manga.md.model.json.KeyValuePair;

import java.util.ArrayList;
import java.util.List;

public class IndexReporter {
	/**
	 * Records an "index" event with manga id, chapter id and event type, but only when there is a
	 * network.
	 */
	public static void reportIndexVisit(int mangaId, long chapterId, int eventType) {
		if (NetworkState.getInstance().getNetworkType() > NetworkState.NETWORK_NONE) {
			List<KeyValue> params = new ArrayList<KeyValue>();
			params.add(new KeyValuePair("s", Integer.toString(mangaId)));
			params.add(new KeyValuePair("t", Long.toString(chapterId)));
			params.add(new KeyValuePair("from", Integer.toString(eventType)));

			StatReporter.getInstance().recordLegacy("index", params, 0);
		}
	}
}
