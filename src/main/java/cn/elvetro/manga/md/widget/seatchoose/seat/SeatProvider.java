/*
 * Supplies a seat grid's size, each seat's status, the bitmap drawn for a status, and the label of
 * each row.
 */
package cn.elvetro.manga.md.widget.seatchoose.seat;

import android.graphics.Bitmap;

public interface SeatProvider {
	//获取区域:行数,列数
	int getRowCount();
	int getColumnCount();
	
	//获取座位信息
	int getSeatStatus(int row, int col);
	Bitmap getSeatImage(int status);
	String getRowLabel(int row);
}
