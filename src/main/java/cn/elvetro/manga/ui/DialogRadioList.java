/*
 * Shows a dialog with a title, a list of rows built from string pairs, and cancel and OK buttons,
 * so the user can pick one row. onCreate inflates the layout, wires both buttons and creates the
 * selector. setItems then fills the content layout with one row per pair and gives each row its
 * list index as view id. The selector keeps a single row checked, and OK hands the stored index to
 * the callback. setTitle, setItems and refreshList use views found in onCreate, so the dialog must
 * be created before they are called.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.elvetro.manga.logic.StringPair;
import cn.elvetro.manga.util.DisplayUtil;

import java.util.List;

public class DialogRadioList extends NoFrameDialog {

    /**
     * onConfirmed receives the selected row index, or -1 if no row was picked. onDismissed is
     * reported only when the dialog is cancelled by back or by an outside touch.
     */
    public interface RadioListListener {
        void onCancelClicked();
        void onConfirmed(int index);
        void onDismissed();
    }

    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_dialog_cancel: {
                    dismiss();
                    if (callback != null) {
                        callback.onCancelClicked();
                    }
                    break;
                }
                case R.id.tv_dialog_ok: {
                    // The button calls dismiss, which does not fire the cancel listener set in
                    // onCreate, so onDismissed is not reported as well.
                    dismiss();
                    int choice = selector.getSelectedId();
                    if (callback != null) {
                        callback.onConfirmed(choice);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    class RadioItemSelector implements View.OnClickListener {
        /**
         * Holds the checked row's id, which equals its list index; -1 means nothing is selected
         * yet.
         */
        private int selectedId = -1;

        public int getSelectedId() {
            return selectedId;
        }

        /**
         * Selecting the current id does nothing. The old row is unchecked and the new id stored
         * only when setItemChecked finds the new row. An index such as 5 in a three-row list
         * therefore leaves the selection unchanged.
         */
        public void select(int id) {
            // adjust status of items
            if (selectedId != id) {
                if(setItemChecked(id, true)) {
                    setItemChecked(selectedId, false);
                    selectedId = id;
                }
            }
        }

        @Override
        public void onClick(View v) {
            select(v.getId());
        }
    }

    private ButtonClickListener buttonListener;
    private RadioItemSelector selector;
    private RadioListListener callback;
    private List<StringPair> items;
    private LinearLayout contentLayout;

    public DialogRadioList(Context context) {
        this(context, R.style.dialogNoFrame);
    }

    public DialogRadioList(Context context, int themeResId) {
        super(context, themeResId);
    }

    private LinearLayout createItemView(StringPair item, int id) {
        LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_radio_list, null);
        TextView name = (TextView) linearLayout.findViewById(R.id.tv_item_radio_name);
        TextView desc = (TextView) linearLayout.findViewById(R.id.tv_item_radio_desc);
        RadioButton radioButton = (RadioButton) linearLayout.findViewById(R.id.rb_item_radio_button);
        name.setText(item.first);
        desc.setText(item.second);
        radioButton.setChecked(false);
        linearLayout.setId(id);
        linearLayout.setOnClickListener(selector);
        return linearLayout;
    }

    /**
     * Returns false when no row has this id, which lets select reject unknown ids. It takes the
     * row's second child as the radio button, so the item layout must keep the button at that
     * position.
     */
    private boolean setItemChecked(int id, boolean isChecked) {
        LinearLayout linearLayout = (LinearLayout) contentLayout.findViewById(id);
        if (linearLayout != null) {
            RadioButton radioButton = (RadioButton) linearLayout.getChildAt(1);
            if (radioButton != null) {
                radioButton.setChecked(isChecked);
                return true;
            }
        }
        return false;
    }

    private View createDivider() {
        View divider = new View(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lp.leftMargin = lp.rightMargin = DisplayUtil.dipToPx(10f, getContext());
        divider.setLayoutParams(lp);
        divider.setBackgroundResource(R.color.choose_picture_quality_split_color);
        return divider;
    }

    /**
     * Rebuilds every row from items, with dividers only between rows. Three items give row 0,
     * divider, row 1, divider, row 2, with ids 0 to 2. A null list leaves the content empty.
     */
    public void refreshList() {
        contentLayout.removeAllViews();

        if (items != null) {
            for (int i = 0; i < items.size(); ++i) {
                if (i != 0) {
                    View divider = createDivider();
                    contentLayout.addView(divider);
                }

                LinearLayout linearLayout = createItemView(items.get(i), i);
                contentLayout.addView(linearLayout);
            }
        }
    }

    /**
     * Before onCreate the selector is null and the call is silently ignored.
     */
    public void selectItem(int index) {
        if (selector != null) {
            selector.select(index);
        }
    }

    public void setCallback(RadioListListener callback) {
        this.callback = callback;
    }

    public void setTitle(String title) {
        TextView tvTitle = (TextView) findViewById(R.id.tv_dialog_title);
        tvTitle.setText(title);
    }

    public void setItems(List<StringPair> items) {
        this.items = items;
        refreshList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_radio_list);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onDismissed();
                }
            }
        });

        buttonListener = new ButtonClickListener();
        selector = new RadioItemSelector();

        findViewById(R.id.tv_dialog_cancel).setOnClickListener(buttonListener);
        findViewById(R.id.tv_dialog_ok).setOnClickListener(buttonListener);
        contentLayout = (LinearLayout) findViewById(R.id.layout_content);
    }
}
