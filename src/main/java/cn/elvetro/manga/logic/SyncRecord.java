package cn.elvetro.manga.logic;

/**
 * One queued reading-progress change of tbl_sync: id is -1 until the row is stored.
 */
public class SyncRecord {
	public int id;
	public int uid;
	public int mid;
	public int cid;
	public int picIdx;
	public int action;
	public String updateTime;

	public SyncRecord(int id, int uid, int mid, int cid, int picIdx, int action, String updateTime) {
		this.id = id;
		this.uid = uid;
		this.mid = mid;
		this.cid = cid;
		this.picIdx = picIdx;
		this.action = action;
		this.updateTime = updateTime;
	}
}
