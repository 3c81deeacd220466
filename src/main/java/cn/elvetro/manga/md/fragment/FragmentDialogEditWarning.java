/*
 * Shows the edit warning layout as a dialog and wires its confirm button to a listener supplied by
 * the caller. The listener is read only in onViewCreated, so setConfirmListener must be called
 * before the dialog's view is created. A later call doesn't reach the button.
 */
package cn.elvetro.manga.md.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.elvetro.wbk.ui.R;

public class FragmentDialogEditWarning extends DialogFragment {
    /**
     * If this is null, the confirm button gets no click handler.
     */
    private View.OnClickListener clickListener;
    private TextView confirmButton;

    public void setConfirmListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_warnning, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        confirmButton = (TextView) view.findViewById(R.id.confirm_bt);
        confirmButton.setOnClickListener(clickListener);
    }
}
