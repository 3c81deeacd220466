package cn.elvetro.manga.md.model;

import android.os.Bundle;

/**
 * Plain holder. extras is null until a caller sets one.
 */
public class ReadState {
	//状态
	public int state;
	//错误原因
	public int error;
	//进度
	public int index;
	//内容总数
	public int total;
	//额外信息
	public Bundle extras;
}
