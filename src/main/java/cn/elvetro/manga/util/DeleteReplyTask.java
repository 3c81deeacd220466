/*
 * Deletes one reply in a discussion thread through ApiClient.deleteDiscuss in the background, with
 * a progress dialog, a toast and an optional DeleteReplyListener for the result. The flow matches
 * the comment-deletion task, including its success and failure strings. The thread id is added to
 * every call and callback.
 */
package cn.elvetro.manga.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.wbk.ui.R;

public class DeleteReplyTask extends BaseAsyncTask {

	public static interface DeleteReplyListener {
		void onDeleteSuccess(int threadId, int replyId, int code, String message);
		void onDeleteFailure(int threadId, int replyId, int code, String message);
	}
	
	private ProgressDialog progressDialog;
	private Context context;
	private int threadId;
	private int replyId;
	private DeleteReplyListener listener;
	
	public DeleteReplyTask(Context context, int threadId, int replyId) {
		this.context = context;
		this.threadId = threadId;
		this.replyId = replyId;
	}
	
	protected BaseResponse deleteReply(Void...params) {
		BaseResponse data = null;
		// Both ids must be positive and a user must be logged in; otherwise null is returned and
		// later reported as failure with code -1.
		if(UserSession.getInstance().isLoggedIn() && threadId>0 && replyId>0) {
			ApiClient api = new ApiClient();
			data = api.deleteDiscuss(UserSession.getInstance().getUserInfo().getToken(), this.threadId, this.replyId);
		}
		return data;
	}

	@Override
	protected Object doInBackground(Object[] args) {
		return deleteReply((Void[])args);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		onDeleteResult((BaseResponse)result);
	}
	
	public void setListener(DeleteReplyListener listener){
		this.listener = listener;
	}
	
	protected void onDeleteResult(BaseResponse result) {
		// Calls the base class's onPostExecute, so the override above is not re-entered.
		super.onPostExecute(result);
		
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		
		// A response with code 0 is success, and a non-empty server message takes precedence over
		// the bundled text.
		if(result != null && result.code==0) {
			String message;
			if(TextUtils.isEmpty(result.message)) {
				message = context.getString(R.string.deleteCommentSuccess);
			}else{
				message = result.message;
			}
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			
			if(listener != null){
				listener.onDeleteSuccess(threadId, replyId, 0, message);
			}
		}else{
			
			// Without a response, the code passed on and shown is -1.
			int code = result == null ? -1 : result.code;
			String message;
			if(result == null || TextUtils.isEmpty(result.message)) {
				message = context.getString(R.string.deleteCommentFailedWithCode, code);
			} else {
				message = result.message;
			}
			
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			
			if(listener != null){
				listener.onDeleteFailure(threadId, replyId, code, message);
			}
		}
		
		// Runs for success and failure alike, even with a null result.
		LoginExpiredHandler.handleErrorResult(this.context, result);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if(progressDialog == null) {
			// Indeterminate and not cancelable, so it stays until onDeleteResult dismisses it.
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.deletingComment), true, false);
		} else {
			progressDialog.show();
		}
	}
}
