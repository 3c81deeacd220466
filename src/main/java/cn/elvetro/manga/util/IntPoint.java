/*
 * Mutable integer x,y point; the no-argument constructor gives (0,0).
 */
package cn.elvetro.manga.util;

public class IntPoint {
	//以(0,0)为原点的点坐标
	public int x;
	public int y;
	public IntPoint()
	{
		x = 0;
		y = 0;
	}
	public IntPoint(int X, int Y)
	{
		x = X;
		y = Y;
	}
}
