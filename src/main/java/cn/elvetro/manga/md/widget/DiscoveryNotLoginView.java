/*
 * Layout shown in discovery when no user is logged in, combining an empty-state message with a
 * login button whose text and click handler callers set.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.elvetro.common.widget.EmptyView;
import cn.elvetro.wbk.ui.R;

public class DiscoveryNotLoginView extends LinearLayout{

    private EmptyView emptyView;
    private View loginButton;

    public DiscoveryNotLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With attachToRoot set to true, the inflated layout is added under this view, so the
        // findViewById calls below can find its children.
        LayoutInflater.from(context).inflate(R.layout.view_discovery_not_login, this, true);
        emptyView = (EmptyView) findViewById(R.id.discovery_not_login_ev);
        loginButton = findViewById(R.id.discovery_login_bt);
    }

    public void setEmptyText(String text){
        emptyView.setEmptyText(text);
    }

    /**
     * The caller supplies what the login button does, and a new call replaces the previous
     * listener.
     */
    public void setLoginListener(OnClickListener listener){
        loginButton.setOnClickListener(listener);
    }
}
