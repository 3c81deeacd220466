/*
 * Connects ActivityEditFeedback's annotated fields and handlers to its views. The constructor
 * looks up each required view by id and assigns it to the target, forwards afterTextChanged on the
 * feedback box to afterFeedbackTextChange, and routes debounced submit clicks to onClickSubmit.
 * unbind reverses this by nulling the fields and detaching the watcher and click listener; a
 * second call throws IllegalStateException.
 */
package cn.elvetro.manga.md.activity;

import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.elvetro.wbk.ui.R;

public class ActivityEditFeedback_ViewBinding implements Unbinder {
    private ActivityEditFeedback target;

    /**
     * Kept so unbind can detach the listeners attached in the constructor.
     */
    private View submitView;
    private View feedbackView;
    private TextWatcher feedbackWatcher;

    public ActivityEditFeedback_ViewBinding(final ActivityEditFeedback target, View view) {
        this.target = target;

        // These lookups are required, so a layout missing one of the ids fails here rather than on
        // first use.
        target.toolbar = Utils.findRequiredViewAsType(view, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.titleTv = Utils.findRequiredViewAsType(view, R.id.title, "field 'titleTv'", TextView.class);
        feedbackView = Utils.findRequiredView(view, R.id.feedback, "field 'feedbackEt' and method 'afterFeedbackTextChange'");
        target.feedbackEt = Utils.castView(feedbackView, R.id.feedback, "field 'feedbackEt'", EditText.class);
        // Only afterTextChanged is forwarded, matching the AFTER_TEXT_CHANGED callback declared on
        // the target.
        feedbackWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                target.afterFeedbackTextChange();
            }
        };
        ((TextView) feedbackView).addTextChangedListener(feedbackWatcher);
        target.feedbackTextNumTv = Utils.findRequiredViewAsType(view, R.id.feedback_text_num, "field 'feedbackTextNumTv'", TextView.class);
        target.contactEt = Utils.findRequiredViewAsType(view, R.id.contact, "field 'contactEt'", EditText.class);
        submitView = Utils.findRequiredView(view, R.id.submit, "method 'onClickSubmit'");
        // The debouncing listener filters out clicks that arrive in quick succession, reducing
        // duplicate feedback posts.
        submitView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickSubmit();
            }
        });
    }

    @Override
    public void unbind() {
        ActivityEditFeedback target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first makes a repeated unbind reach the exception above.
        this.target = null;

        target.toolbar = null;
        target.titleTv = null;
        target.feedbackEt = null;
        target.feedbackTextNumTv = null;
        target.contactEt = null;

        ((TextView) feedbackView).removeTextChangedListener(feedbackWatcher);
        feedbackWatcher = null;
        feedbackView = null;

        submitView.setOnClickListener(null);
        submitView = null;
    }
}
