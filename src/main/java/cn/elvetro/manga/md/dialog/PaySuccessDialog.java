/*
 * Payment success dialog with a message and a single button. The setters only store a string
 * resource id and a click listener. onCreate applies both once the views are found, so the setters
 * must be called before the dialog is first shown.
 */
package cn.elvetro.manga.md.dialog;

import cn.elvetro.manga.ui.NoFrameDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.elvetro.wbk.ui.R;

public class PaySuccessDialog extends NoFrameDialog {
    private TextView messageTv;
    private Button goBtn;
    private View.OnClickListener goClickListener;
    private int messageRes;

    public PaySuccessDialog(Context context) {
        super(context);
    }

    private void applyGoListener(){
        // With no listener set, the button gets no click handler from this class.
        if(goClickListener !=null){
            goBtn.setOnClickListener(goClickListener);
        }
    }

    private void applyMessage(){
        // A resource id of 0, the default, means no message was set, and the layout's own text
        // stays.
        if(messageRes>0){
            messageTv.setText(messageRes);

        }
    }

    private void initViews() {
        messageTv=(TextView)findViewById(R.id.tv_message);
        goBtn=(Button)findViewById(R.id.bt_go);
    }

    public void setMessageRes(int message) {
        this.messageRes=message;
    }

    public void setGoListener(View.OnClickListener listener) {
        this.goClickListener=listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay_success);
        initViews();
        applyMessage();
        applyGoListener();
    }
}
