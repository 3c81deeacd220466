/*
 * A base fragment activity that turns off navigation tinting right after creation.
 */
package cn.elvetro.manga.md.activity;

import android.os.Bundle;

import cn.elvetro.manga.ui.BukaBaseFragmentActivity;

public class DialogActivity extends BukaBaseFragmentActivity
{
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setNavigationTint(false);
	}
}
