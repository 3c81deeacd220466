/*
 * Editor for posting a comment on an object or a reply to a comment. setTarget supplies the target
 * ids, the back-button label and a result listener, and the text watcher measures length in
 * half-width units and blocks sending above 140. sendComment runs local checks first: minimum
 * length, a repeat of the last posted text, at most four posts per minute window, and spam
 * heuristics. It then starts SendCommentTask, whose success path records the rate-limit state in
 * SettingsPrefs, notifies the listener and closes the fragment. Backing out with text that could
 * be posted asks for confirmation first.
 */
package cn.elvetro.manga.ui.hd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.PostCommentResponse;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.LoginExpiredHandler;

public class FragmentPostComment extends BukaHDBaseFragment implements View.OnClickListener
{
    class CommentTextWatcher implements TextWatcher
    {
        @Override
        public void afterTextChanged(Editable s)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // The amount over the limit: 150 units leaves 10, which disables sending and shows the
            // overflow count in place of the back label.
            final int maxLength = 140;
            
            int length = (int) countLength(editText.getText());
            length -= maxLength;
            
            sendButton.setEnabled(length <= 0);
            
            if (length > 0)
            {
                backButton.setText(getString(R.string.TextLengthExceedsTips, maxLength, length));
                backButton.setTextColor(getResources().getColor(R.color.hd_warnText));
            }
            else
            {
                backButton.setText(defaultButtonText);
                backButton.setTextColor(getResources().getColor(R.color.hd_listTitle));                
            }
        }
    }
    
    public interface PostResultListener
    {
        public void onPostSucceeded(int objType, int replyType, int objId, int parentId, String content);
        public void onPostFailed(int objType, int replyType, int objId, int parentId, String content);
    }
    
    private final int maxLength = 140;
    private final int minLength = 4;
    
    private int objectType;
    //0表示对object评论,1表示回复评论
    private int replyFlag;

    private int objectId;
    private int parentId;
    private String defaultButtonText;
    
    private EditText editText;
    private Button backButton;
    private Button sendButton;
    private LinearLayout progressLayout;
    
    private SendCommentTask sendTask;
    private PostResultListener resultListener;
    
    
    /**
     * Characters with codes 1 to 126 count as half a unit and all others as one, then the total is
     * rounded. "abc" is 1.5 and rounds to 2, two ASCII letters plus one CJK character is exactly
     * 2, and 140 units allow 280 ASCII characters.
     */
    private long countLength(CharSequence str)
    {
        double ret = 0.0D;

        for (int i = 0; i < str.length(); i++)
        {
            char ch = str.charAt(i);
            if (ch > 0 && ch < 127)
            {
                ret += 0.5D;
            }
            else
            {
                ret += 1.0D;
            }
        }
        return Math.round(ret);
    }
    
    private void showSendFailDialog(int code, String message, boolean canRetry)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.TipsTitle));
        // An empty server message falls back to a generic failure text that includes the code.
        if (message == null || message.equals(""))
            message = getString(R.string.commentSFail, code);
        builder.setMessage(message);
        builder.setCancelable(false);
        
        // Retry runs sendComment again, so the text still in the editor goes through every check
        // once more.
        if (canRetry)
        {
            builder.setPositiveButton(getString(R.string.btnRetry), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                    sendComment();
                }
            });
        }

        builder.setNegativeButton(getString(R.string.btnCancel), null);
        
        builder.show();
    }
    
    /**
     * Back presses and outside taps never dismiss this dialog; cancelable only adds a Cancel
     * button, and finish makes OK close the editor.
     */
    private void showDialog(String title, String message, final boolean finish, boolean cancelable)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        
        builder.setPositiveButton(getString(R.string.btnOk), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
                if (finish)
                    finishComposing();
            }

        });
        
        if (cancelable)
        {
            builder.setNegativeButton(getString(R.string.btnCancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });
        }
        
        builder.show();
    }
    
    /**
     * Null checks let this run from task callbacks after releaseViews has cleared some of the
     * views.
     */
    private void setSending(boolean sending)
    {
        if (progressLayout != null)
            progressLayout.setVisibility(sending ? View.VISIBLE : View.GONE);

        if (editText != null)
            editText.setEnabled(!sending);

        if (sendButton != null)
            sendButton.setEnabled(!sending);
    }
    
    /**
     * Compares with the trimmed text stored after the last successful post; only an exact match
     * counts.
     */
    private boolean isDuplicate(String content)
    {
        SettingsPrefs prefs = SettingsPrefs.getInstance();
        
        String lastContent = prefs.getLastCommentContent(getActivity());
        if (lastContent.equals(content))
            return true;
        
        return false;
    }
    
    /**
     * Cancels any send in progress, and clearing editText makes a late onPostExecute return early.
     */
    private void releaseViews()
    {
        if (sendTask != null)
            sendTask.cancel(true);
        
        sendTask = null;
        
        editText = null;
        
        if (backButton != null)
            backButton.setOnClickListener(null);
        
        backButton = null;

        if (sendButton != null)
            sendButton.setOnClickListener(null);
        
        sendButton = null;
    }
    
    private boolean isSpam(String comment)
    {
        // Content is trimmed before this check, so any run of three newlines marks it as spam.
        if (comment.indexOf("\n\n\n") > 0)
            return true;

        // emptyLines counts newline characters. More than 15 is spam, and more than 5 is spam when
        // there are fewer than three other characters per newline; 20 characters with 8 newlines
        // gives 20/8 = 2 in integer division, below 3.
        int textLength = comment.replaceAll("\n", "").length();
        int emptyLines = comment.length() - textLength;
        
        if (emptyLines > 15)
            return true;
        if (emptyLines > 5 && (textLength / emptyLines * 1.0f) < 3.0f)
            return true;
        
        return false;
    }
    
    private void sendComment()
    {
        if (editText == null)
            return;
        
        String content = editText.getText().toString().trim();
        // Trimmed text shorter than five characters is rejected before any other check.
        if (content.length() < 5)
        {
            showDialog(getString(R.string.TipsTitle), getString(R.string.mangaCommentMinLengthTips), false, false);
            return;
        }
        
        if (isDuplicate(content))
        {
            showDialog(getString(R.string.TipsTitle), getString(R.string.duplicateContentTips), false, false);
            return;
        }
        
        // Being refused for posting too often shows the same tip text as the duplicate check.
        if (isTooFrequent())
        {
            showDialog(getString(R.string.TipsTitle), getString(R.string.duplicateContentTips), false, false);
            return;
        }
        
        // Spam is never sent: the user sees the normal success toast and the editor closes, with
        // no request and no change to the stored rate-limit state.
        if (isSpam(content))
        {
            int id = (replyFlag == 0) ? R.string.commentSuccess : R.string.replySuccess;
            Toast.makeText(getActivity(), id, Toast.LENGTH_LONG).show();
            finishComposing();
            return;
        }
        
        // Any earlier task is cancelled so that only the newest send reports a result.
        if (sendTask != null)
            sendTask.cancel(true);
        
        sendTask = new SendCommentTask(content);
        sendTask.executeTask(new Void[0]);
    }
    
    private void finishComposing()
    {
        hideKeyboard();
        // The keyboard is hidden first, while editText is still attached; then the fragment pops
        // the back stack or removes itself.
        if (!getActivity().getSupportFragmentManager().popBackStackImmediate())
        {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
    }
    
    /**
     * Allows four posts per window. When less than one whole minute has passed since the window
     * start stored in prefs and four posts are already counted, further posts are refused. For
     * example, posts at 0 s, 20 s, 40 s and 50 s fill the window, a fifth at 55 s is refused, and
     * at 60 s the span reaches 1 and posting is allowed again.
     */
    private boolean isTooFrequent()
    {
        final int defaultLimit = 4;
        
        SettingsPrefs prefs = SettingsPrefs.getInstance();
        
        long lastTime = prefs.getLastCommentTime(getActivity());
        long now = System.currentTimeMillis();
        // Division gives whole minutes, so 59 seconds still counts as 0; abs measures a stored
        // time in the future by its distance from now.
        long span = Math.abs((now - lastTime) / (1000L * 60L));
        
        if (span < 1)
        {
            int count = prefs.getCommentCount(getActivity());
            if (count >= defaultLimit)
                return true;
        }
        return false;
    }
    
    private void showKeyboard()
    {
        if (editText != null)
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);  
        }
    }
    
    private void hideKeyboard()
    {
        if (editText != null)
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    
    /**
     * Must be called before onCreateView: the label is applied to the back button there, and the
     * type, reply flag and ids go into the request.
     */
    public void setTarget(int objType, int replyType, int objId, int parentId, String btnText, PostResultListener listener)
    {
        objectType = objType;
        replyFlag = replyType;
        objectId = objId;
        this.parentId = parentId;
        defaultButtonText = btnText;
        resultListener = listener;
    }

    /**
     * Returns true when the back press is consumed by showing the discard confirmation; with fewer
     * than five trimmed characters it returns false and leaves closing to the caller.
     */
    public boolean onBackPressed()
    {
        if (editText != null && editText.getText().toString().trim().length() >= 5)
        {
            int id = (replyFlag == 0) ? R.string.cancelMangaComment : R.string.cancelReply;
            showDialog(getString(R.string.TipsTitle), getString(id), true, true);
            return true;
        }
        return false;
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.back_bt:
            // Same threshold as onBackPressed: only text long enough to be posted triggers the
            // discard confirmation.
            if (editText != null && editText.getText().toString().trim().length() >= 5)
            {
                int id = (replyFlag == 0) ? R.string.cancelMangaComment : R.string.cancelReply;
                showDialog(getString(R.string.TipsTitle), getString(id), true, true);
            }
            else
                finishComposing();
            break;

        case R.id.send_comment:
            sendComment();
            break;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.hd_fragment_post_comment, container, false);
        
        progressLayout = (LinearLayout) view.findViewById(R.id.progLayout);
        
        TextView tips = (TextView) view.findViewById(R.id.progText);
        tips.setText(R.string.sendingTips);
        
        backButton = (Button) view.findViewById(R.id.back_bt);
        backButton.setText(defaultButtonText);
        backButton.setOnClickListener(this);
        sendButton = (Button) view.findViewById(R.id.send_comment);
        sendButton.setOnClickListener(this);
        editText = (EditText) view.findViewById(R.id.editText);
        editText.addTextChangedListener(new CommentTextWatcher());
        
        return view;
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // releaseViews runs on destroy and cancels any send still in progress.
        releaseViews();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Focus and the keyboard are requested on every resume, so returning to the screen brings
        // the keyboard back.
        editText.requestFocus();
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        showKeyboard();
    }
    
    /**
     * Holds the trimmed text captured at send time; the target fields are read from the enclosing
     * fragment when the request is built and when the result arrives.
     */
    class SendCommentTask extends BaseAsyncTask<Void, Void, PostCommentResponse>
    {
        private String content;
        
        public SendCommentTask(String text)
        {
            super();
            content = text;
        }
        
        @Override
        protected PostCommentResponse doInBackground(Void... params) 
        {
            ApiClient client = new ApiClient();
            
            // Without a logged-in session the request is sent with an empty token.
            String userToken = "";
            if (UserSession.getInstance().isLoggedIn())
                userToken = UserSession.getInstance().getUserInfo().getToken();
            
            return client.postDiscuss(objectType, replyFlag, objectId, parentId, userToken, content, null);
        }
        
        @Override
        protected void onPostExecute(PostCommentResponse result)
        {
            super.onPostExecute(result);
            
            // The sending state is cleared before the cancelled and released checks, so the
            // progress overlay never stays visible.
            setSending(false);
            
            if (isCancelled() || editText == null)
                return;
            
            if (result.code == 0)
            {
                int id = (replyFlag == 0) ? R.string.commentSuccess : R.string.replySuccess;
                Toast.makeText(getActivity(), id, Toast.LENGTH_LONG).show();
                
                SettingsPrefs prefs = SettingsPrefs.getInstance();
                
                // The stored text is what isDuplicate compares against on the next send.
                prefs.setLastCommentContent(getActivity(), editText.getText().toString().trim());
                
                long lastTime = prefs.getLastCommentTime(getActivity());
                long now = System.currentTimeMillis();
                long span = Math.abs((now - lastTime) / (1000L * 60L));
                
                // Within the current minute window the count grows by one; otherwise a new window
                // starts now with a count of one, which isTooFrequent reads next time.
                if (span < 1)
                {
                    int count = prefs.getCommentCount(getActivity());
                    prefs.setCommentCount(getActivity(), ++count);
                }
                else
                {
                    prefs.setLastCommentTime(getActivity(), now);
                    prefs.setCommentCount(getActivity(), 1);
                }
                
                if (resultListener != null)
                    resultListener.onPostSucceeded(objectType, replyFlag, objectId, parentId, content);

                finishComposing();
            }
            else
            {
                // The server's retry flag decides whether the failure dialog offers Retry.
                showSendFailDialog(result.code, result.message2, result.retry);
                
                if (resultListener != null)
                    resultListener.onPostFailed(objectType, replyFlag, objectId, parentId, content);
            }
            
            // Runs after both outcomes, so the expired-login handling sees failed results as well
            // as successful ones.
            LoginExpiredHandler.handleErrorResult(getActivity(), result);
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            
            // The keyboard is hidden and the inputs are disabled while the request runs.
            hideKeyboard();
            setSending(true);
        }
        
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            
            // A cancel, whether from a newer send or from releaseViews, restores the inputs.
            setSending(false);
        }
    }
}
