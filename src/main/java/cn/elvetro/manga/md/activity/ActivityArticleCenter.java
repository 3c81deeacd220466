/*
 * Hosts the article center layout, posts a GuardedFlag(false) event on the default EventBus each
 * time it is created, and closes when the toolbar's navigation icon is tapped.
 */
package cn.elvetro.manga.md.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.elvetro.manga.md.model.order.GuardedFlag;
import cn.elvetro.manga.ui.BukaTranslucentFragmentActivity;
import cn.elvetro.wbk.ui.R;

import org.greenrobot.eventbus.EventBus;

/**
 * 文章中心界面
 */
public class ActivityArticleCenter extends BukaTranslucentFragmentActivity {

    /**
     * 启动UI
     */
    public static void start(Context sourceContext) {
        sourceContext.startActivity(new Intent(sourceContext, ActivityArticleCenter.class));
    }


    /**
     * Activity相关函数 =============================================================================================================
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_article_center);

        // Posted on every create, including recreation, and delivered to whatever subscribers are
        // registered at that moment.
        EventBus.getDefault().post(new GuardedFlag(false));

        //返回事件
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without setting a result.
                finish();
            }
        });
    }
}
