/*
 * Plain mutable data holder for one order, with public fields and no behaviour of its own.
 */
package cn.elvetro.manga.logic;

import java.util.Date;

public class OrderRecord
{
	public int status;
	public int flag;
	public int quantity;
	public Date startTime;
	public Date endTime;
	public String orderNo;
	public AppInfo comicInfo;
	
	public String remark;
}
