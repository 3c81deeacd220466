/*
 * Turns a content class id into an explicit activity launch. dispatch opens the comic-show screen
 * for class 2 and the physical-goods screen for class 4. Both launchers pack the same four extras
 * (class id, gid, ref, ref_param) and start the activity from the stored context.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.content.Intent;

import cn.elvetro.manga.md.activity.ActivityComicShow;
import cn.elvetro.manga.md.activity.ActivityPhysicalGoods;

public class ActivityNavigator {

	/**
	 * Held for the navigator's whole lifetime and used both to build each intent and to start it.
	 */
	private Context context;
	public ActivityNavigator(Context context)
	{
		this.context=context;
	}
	
	public void dispatch(int clsId, int gid, int ref, String strRef)
	{
		switch (clsId) {
		case 2:
			startComicShow(clsId, gid, ref, strRef);
			break;
		case 4:
			startPhysicalGoods(clsId, gid, ref, strRef);
			break;
		// Any other class id is ignored, so nothing opens and no error is raised.
		default:
			break;
		}
	}
	public void startComicShow(int clsId, int gid, int ref, String strRef)
	{
		Intent intent=new Intent(context, ActivityComicShow.class);
		intent.putExtra("key_clsid", Integer.valueOf(clsId));
		intent.putExtra("key_gid", Integer.valueOf(gid));
		intent.putExtra("ref", ref);
		intent.putExtra("ref_param", strRef);
		
		context.startActivity(intent);
	}

	public void startPhysicalGoods(int clsId, int gid, int ref, String strRef)
	{
		Intent intent=new Intent(context, ActivityPhysicalGoods.class);
		intent.putExtra("key_clsid", clsId);
		intent.putExtra("key_gid", gid);
		intent.putExtra("ref", ref);
		intent.putExtra("ref_param", strRef);

		context.startActivity(intent);
	}
}
