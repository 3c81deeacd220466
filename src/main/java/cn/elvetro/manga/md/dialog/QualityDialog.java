/*
 * Dialog for choosing normal or HD quality, with check icons that follow the current choice.
 * onCreate finds the views, shows the stored selection, wires the clicks and installs the cancel
 * handling. setConfirmColor, showTitle, setNormalInfo and setHdInfo all write to those views, so
 * they work only after onCreate has run, while setSelectListener can be called at any time. The
 * chosen value lives in selectedQuality until confirm hands it to the listener.
 */
package cn.elvetro.manga.md.dialog;

import cn.elvetro.manga.ui.NoFrameDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvetro.wbk.ui.R;

/**
 * Picks one of two qualities: 0 is normal and 1 is hd. onSelected fires only on confirm. Back or
 * an outside tap calls onCancel. The close icon calls neither.
 */
public class QualityDialog extends NoFrameDialog {

    public interface QualitySelectListener{
        void onSelected(int quality);

        void onCancel();
    }
    private TextView titleTv;
    private ImageView closeIv;
    private TextView confirmTv;
    private LinearLayout normalLayout;
    private TextView normalSizeTv;
    private TextView normalDescTv;
    private ImageView normalSelectIv;
    private LinearLayout hdLayout;
    private TextView hdSizeTv;
    private TextView hdDescTv;
    private ImageView hdSelectIv;
    private Drawable hollowDrawable;
    private QualitySelectListener selectListener;
    /**
     * The default of 0 means normal quality is preselected when findViews applies the selection.
     */
    private int selectedQuality=0;
    private int confirmColor;

    /**
     * Only a real cancel, from the back key or an outside touch, reaches onCancel. dismiss() from
     * the close icon or from confirm is not a cancel.
     */
    private void setupDialog() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // The listener field is read when the cancel happens, so a listener set after onCreate
        // still receives the event.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(selectListener!=null){
                    selectListener.onCancel();
                }
            }
        });

    }

    private void bindClicks() {
        closeIv.setOnClickListener(clickListener);
        confirmTv.setOnClickListener(clickListener);
        normalLayout.setOnClickListener(clickListener);
        hdLayout.setOnClickListener(clickListener);
    }

    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.iv_dismiss:
                    dismiss();
                    break;
                case R.id.ll_normal:
                    selectQuality(0);
                    break;
                case R.id.ll_hd:
                    selectQuality(1);
                    break;
                case R.id.tv_confirm:
                    // The dialog is dismissed before the callback runs, but selectedQuality still
                    // holds the choice that the callback receives.
                    dismiss();
                    if(selectListener!=null){
                        selectListener.onSelected(selectedQuality);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only 0 and 1 change the icons. Any other value is stored but leaves both icons as they are.
     */
    private void selectQuality(int quality){
        this.selectedQuality=quality;
        if(quality==0){
            // If setConfirmColor has produced a tinted hollow icon, that icon marks the selection;
            // otherwise the plain selected icon does.
            normalSelectIv.setImageDrawable(hollowDrawable!=null
                    ?hollowDrawable:getContext().getResources().getDrawable(R.drawable.ic_item_selected));
            hdSelectIv.setImageResource(R.drawable.ic_item_unselected);
        }else if(quality==1){
            normalSelectIv.setImageResource(R.drawable.ic_item_unselected);
            hdSelectIv.setImageDrawable(hollowDrawable!=null
                    ?hollowDrawable:getContext().getResources().getDrawable(R.drawable.ic_item_selected));
        }

    }

    private void findViews() {
        titleTv=(TextView)findViewById(R.id.tv_title);
        closeIv=(ImageView)findViewById(R.id.iv_dismiss);
        confirmTv=(TextView)findViewById(R.id.tv_confirm);
        normalLayout=(LinearLayout)findViewById(R.id.ll_normal);
        normalSizeTv=(TextView)findViewById(R.id.tv_normal_size);
        normalDescTv=(TextView)findViewById(R.id.tv_normal_desc);
        normalSelectIv=(ImageView)findViewById(R.id.iv_normal_select);
        hdLayout=(LinearLayout)findViewById(R.id.ll_hd);
        hdSizeTv=(TextView)findViewById(R.id.tv_hd_size);
        hdDescTv=(TextView)findViewById(R.id.tv_hd_desc);
        hdSelectIv=(ImageView)findViewById(R.id.iv_hd_select);

        // Applying the stored value here makes the icons match selectedQuality on first display.
        selectQuality(selectedQuality);

    }

    private void tintHollowDrawable(int color){
        Drawable drawableIc = getContext().getResources().getDrawable(R.drawable.ic_item_select_hollow);
        drawableIc.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        this.hollowDrawable=drawableIc;
        // Re-applying the selection swaps in the newly tinted icon at once, without waiting for
        // the next tap.
        selectQuality(selectedQuality);
    }

    public void setConfirmColor(int color){
        // A color of 0 is taken as "not set" and leaves the text color and the icons unchanged.
        if(color==0){
            return;
        }
        this.confirmColor=color;
        confirmTv.setTextColor(color);
        tintHollowDrawable(color);
    }

    public void setSelectListener(QualitySelectListener listener){
        this.selectListener=listener;
    }

    public void showTitle(String title){
        titleTv.setText(title);
    }

    public void setNormalInfo(String sizeStr,String desStr){
        normalSizeTv.setText(sizeStr);
        normalDescTv.setText(desStr);
    }

    public void setHdInfo(String sizeStr,String desStr){
        hdSizeTv.setText(sizeStr);
        hdDescTv.setText(desStr);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_quality);
        findViews();
        bindClicks();
        setupDialog();
    }

    public QualityDialog(Context context){
        super(context);
    }
}
