/*
 * Shows a frameless, dimmed, cancelable dialog whose list holds one row per option added with
 * addOption, each drawn as a text view with an icon on its left. A tap on a row dismisses the
 * dialog and then, 20 ms later on a Handler, passes that option's id to the listener through
 * onPageChanged. The adapter reads the shared options list directly, so the rows reflect whatever
 * options were added by the time the list lays out. Construction builds the dialog at once, and
 * show and dismiss do nothing when the dialog is already in the requested state.
 */
package cn.elvetro.manga.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.elvetro.manga.logic.ReaderListeners;
import cn.elvetro.manga.util.DisplayUtil;

import java.util.ArrayList;

public class ImageOptionsDialog {
    /**
     * Options in insertion order; position in this list equals row position in the ListView.
     */
    private ArrayList<ImageOptionItem> options = new ArrayList<>();
    private Context context;
    private ReaderListeners.BaseListener optionListener;
    private Dialog dialog;

    public ImageOptionsDialog(Context context) {
        this.context = context;
        initDialog();
    }

    private void initDialog() {
        dialog = new Dialog(context, R.style.dialogNoFrame);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Dims the window behind the dialog to half strength.
        params.dimAmount = 0.5f;
        dialog.getWindow().setAttributes(params);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        View viewOption = LayoutInflater.from(context).inflate(R.layout.view_img_options, null);
        ListView listView = (ListView) viewOption.findViewById(R.id.list);
        listView.setAdapter(new ImageOptionAdapter());
        dialog.setContentView(viewOption);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position,
                    long id) {
                // The dialog closes first and the id is delivered afterwards, so the listener runs
                // once the dialog is no longer showing.
                dismiss();
                // The Handler is bound to the looper of the thread handling the click, so the
                // callback runs on that same thread after 20 ms.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The listener is read when the delayed task runs, not at tap time, so a
                        // listener set or cleared within those 20 ms is the one that decides.
                        if (optionListener != null) {
                            // position is the final index captured at tap time; it is looked up in
                            // options only when the task runs.
                            optionListener.onPageChanged(options.get(position).optionId);
                        }
                    }
                }, 20);
            }
        });
    }

    public void show() {
        // Calling show on a dialog that is already visible is a no-op.
        if (dialog == null || dialog.isShowing()) return;
        dialog.show();
    }

    class ImageOptionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int arg0) {
            // Rows carry no item object; only getCount and getView are used to draw the list.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, so every call builds a fresh TextView for the option at this
            // position.
            ImageOptionItem option = options.get(position);
            TextView text = new TextView(context);
            text.setTextColor(context.getResources().getColor(R.color.readMenuBtnText));
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            text.setText(option.labelRes);
            // The option's icon resource is drawn on the left at its intrinsic size; 0 would mean
            // no drawable on that side.
            text.setCompoundDrawablesWithIntrinsicBounds(option.iconRes, 0, 0, 0);
            // Vertical padding of 15 dp and icon gap of 10 dp are converted to pixels for the
            // current display.
            int padding = DisplayUtil.dipToPx(15, context);
            text.setPadding(0, padding, 0, padding);
            text.setCompoundDrawablePadding(DisplayUtil.dipToPx(10, context));
            text.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.readmenu_btn));
            return text;
        }

    }

    /**
     * Appends an option; ids are not checked for duplicates, and the row order follows the call
     * order.
     */
    public void addOption(int optionId, int labelRes, int iconRes) {
        options.add(new ImageOptionItem(optionId, labelRes, iconRes));
    }

    class ImageOptionItem {
        public ImageOptionItem(int optionId, int labelRes, int iconRes) {
            this.optionId = optionId;
            this.labelRes = labelRes;
            this.iconRes = iconRes;
        }
        public int optionId;
        public int labelRes;
        public int iconRes;
    }

    public void setOptionListener(ReaderListeners.BaseListener optionListener) {
        this.optionListener = optionListener;
    }

    /**
     * A dismiss while hidden is ignored, so the click handler can call it unconditionally.
     */
    public void dismiss() {
        if (dialog == null || !dialog.isShowing()) return;
        dialog.dismiss();
    }
}
