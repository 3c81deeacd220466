/*
 * Dialog fragment base that, when its host activity implements DismissListener, tells that
 * activity once the fragment detaches and then drops the reference.
 */
package cn.elvetro.manga.md.fragment;

import android.app.Activity;
import android.app.DialogFragment;

public class BukaBaseDialogFragment extends DialogFragment {

    protected DismissListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof DismissListener) {
            listener = (DismissListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stays null when the host did not implement the interface, so nothing is reported.
        if (listener != null) {
            listener.onDismissed(this);
        }
        listener = null;
    }

    public interface DismissListener {
        void onDismissed(BukaBaseDialogFragment fragment);
    }
}
