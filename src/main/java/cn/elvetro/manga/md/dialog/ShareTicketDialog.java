/*
 * Shows a share dialog with two image buttons and passes each click to an optional listener as a
 * number through onPageChanged: 0 for the iv_share_qq button and 1 for the iv_share_weixin button.
 */
package cn.elvetro.manga.md.dialog;

import cn.elvetro.manga.ui.NoFrameDialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import cn.elvetro.manga.logic.ReaderListeners;
import cn.elvetro.wbk.ui.R;

public class ShareTicketDialog extends NoFrameDialog {

    private ReaderListeners.BaseListener listener;

    private ImageView qqButton;
    private ImageView weixinButton;

    /**
     * Built as a field initializer, so it already exists when the constructor binds it to the
     * buttons; clicks are dropped while no listener is set.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_share_qq:
                    if (listener != null) {
                        listener.onPageChanged(0);
                    }
                    break;
                case R.id.iv_share_weixin:
                    if (listener != null) {
                        listener.onPageChanged(1);
                    }
                    break;
            }
        }
    };

    public ShareTicketDialog(Context context) {
        super(context);
        // The layout must be set before findViews, because the lookups search this content view.
        setContentView(R.layout.dialog_share_ticket);
        findViews();
        bindClickListeners();
    }

    private void bindClickListeners() {
        qqButton.setOnClickListener(clickListener);
        weixinButton.setOnClickListener(clickListener);
    }

    private void findViews() {
        qqButton = (ImageView) findViewById(R.id.iv_share_qq);
        weixinButton = (ImageView) findViewById(R.id.iv_share_weixin);
    }

    /**
     * Can be called at any time after construction, since the listener is read again on each
     * click.
     */
    public void setShareListener (ReaderListeners.BaseListener listener) {
        this.listener = listener;
    }
}
