/*
 * Wires DetailFooterView's three fields to views found in a source view hierarchy and clears them
 * again on unbind; each lookup fails if the id is missing or the view has another type.
 */
package cn.elvetro.manga.md.widget;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.elvetro.wbk.ui.R;

public class DetailFooterView_ViewBinding implements Unbinder {
	private DetailFooterView target;

	public DetailFooterView_ViewBinding(DetailFooterView target, View source) {
		this.target = target;

		target.titleTv = Utils.findRequiredViewAsType(source, R.id.group_title, "field 'titleTv'", TextView.class);
		target.groupLayout = Utils.findRequiredViewAsType(source, R.id.group_layout, "field 'groupLayout'", LinearLayout.class);
		target.linkMoreView = Utils.findRequiredViewAsType(source, R.id.more_link, "field 'linkMoreView'", DetailLinkView.class);
	}

	@Override
	public void unbind() {
		DetailFooterView target = this.target;
		// A second unbind finds target already null and throws instead of clearing twice.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.titleTv = null;
		target.groupLayout = null;
		target.linkMoreView = null;
	}
}
