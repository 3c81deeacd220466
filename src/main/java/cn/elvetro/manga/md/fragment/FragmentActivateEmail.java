/*
 * Dialog fragment that shows an activation notice for an email address taken from its arguments,
 * and lets the user resend the activation email or confirm activation. A resend runs
 * SendEmailTask, which calls ApiClient on a background thread and shows the outcome as a toast.
 * Confirm and toolbar back clicks go to the host activity when it implements ActivationListener.
 */
package cn.elvetro.manga.md.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.wbk.ui.R;

public class FragmentActivateEmail extends BukaBaseDialogFragment
        implements View.OnClickListener {

    public interface ActivationListener {
        void onActivated();

        void onNavigateBack();
    }

    private String email;
    private String message;

    /**
     * Hides the inherited DismissListener field of the same name; super.onAttach still fills that
     * one, so a host may implement both interfaces.
     */
    private ActivationListener listener;
    private SendEmailTask sendTask;

    private void retrySend() {
        startSendTask();
    }

    /**
     * An unfinished earlier task is cancelled first, so only the newest task reaches onPostExecute
     * and an older result cannot show after a newer one.
     */
    private void startSendTask() {
        if (sendTask != null && sendTask.getStatus() != AsyncTask.Status.FINISHED) {
            sendTask.cancel(true);
        }
        sendTask = new SendEmailTask();
        sendTask.executeTask();
    }

    private void notifyActivated() {
        if (listener != null) {
            listener.onActivated();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ActivationListener) {
            listener = (ActivationListener) activity;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.retry:
                retrySend();
                break;
            case R.id.ok_activation:
                notifyActivated();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, email and message stay null, and a null email is passed to the
        // request as it is.
        Bundle args = getArguments();
        if (args != null) {
            email = args.getString("key_email");
            message = args.getString("key_msg");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_activation_email, container, false);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no toast is
        // attempted after the fragment is destroyed.
        if (sendTask != null && sendTask.getStatus() != AsyncTask.Status.FINISHED) {
            sendTask.cancel(true);
            sendTask = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNavigateBack();
                }
            }
        });

        // The title view keeps its inflated text when message is null or empty.
        if (!TextUtils.isEmpty(message)) {
            TextView textView = (TextView) view.findViewById(R.id.title);
            textView.setText(message);
        }

        view.findViewById(R.id.retry).setOnClickListener(this);
        view.findViewById(R.id.ok_activation).setOnClickListener(this);
    }

    class SendEmailTask extends BaseAsyncTask<Void, Void, BaseResponse> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected BaseResponse doInBackground(Void... params) {
            return doRequest(params);
        }

        protected BaseResponse doRequest(Void... params) {
            ApiClient api = new ApiClient();
            return api.getActivateUrl(email);
        }

        @Override
        protected void onPostExecute(BaseResponse result) {
            handleResult(result);
        }

        /**
         * The base class onPostExecute runs first, then a message is chosen. A server message is
         * used whenever present; otherwise failure uses send_email_failed with the code, and
         * success uses send_email_success. Example: a null result gives code -1, so the failed
         * text is formatted with -1; code 3 with an empty message is formatted with 3.
         */
        protected void handleResult(BaseResponse result) {
            super.onPostExecute(result);

            String msg;
            if (result == null || result.code != 0) {
                int code = result == null ? -1 : result.code;
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    msg = result.message;
                } else {
                    msg = getString(R.string.send_email_failed, code);
                }
            } else {
                if (TextUtils.isEmpty(result.message)) {
                    msg = getString(R.string.send_email_success);
                } else {
                    msg = result.message;
                }
            }
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }
}
