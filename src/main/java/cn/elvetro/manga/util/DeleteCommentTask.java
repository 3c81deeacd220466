/*
 * Deletes one comment through ApiClient on a background thread, showing a progress dialog while it
 * runs. It then reports the outcome by toast and to an optional DeleteCommentListener.
 * doInBackground and onPostExecute only adapt the untyped task signatures to deleteComment and
 * onDeleteResult.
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

public class DeleteCommentTask extends BaseAsyncTask {

	public static interface DeleteCommentListener {
		void onDeleteSuccess(int commentId, int code, String message);
		
		void onDeleteFailure(int commentId, int code, String message);
	}
	
	private ProgressDialog progressDialog;
	private Context context;
	private int commentId;
	private DeleteCommentListener listener;
	
	public DeleteCommentTask(Context context, int commentId) {
		this.context = context;
		this.commentId = commentId;
	}
	
	protected BaseResponse deleteComment(Void...params) {
		BaseResponse data = null;
		// With no login, or with an id that is not positive, no request is made and null is
		// returned; onDeleteResult reports that as failure code -1.
		if(UserSession.getInstance().isLoggedIn() && commentId>0) {
			ApiClient api = new ApiClient();
			data = api.deleteComment(UserSession.getInstance().getUserInfo().getToken(), this.commentId);
		}
		return data;
	}

	@Override
	protected Object doInBackground(Object[] args) {
		return deleteComment((Void[])args);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		onDeleteResult((BaseResponse)result);
	}
	
	public void setListener(DeleteCommentListener listener){
		this.listener = listener;
	}
	
	protected void onDeleteResult(BaseResponse result) {
		// super here is the base class's onPostExecute, not this class's override, so this call
		// does not loop back.
		super.onPostExecute(result);
		
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		
		// Only code 0 counts as success; a server message, when present, replaces the default
		// text.
		if(result != null && result.code==0) {
			String message;
			if(TextUtils.isEmpty(result.message)) {
				message = context.getString(R.string.deleteCommentSuccess);
			}else{
				message = result.message;
			}
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			
			if(listener != null){
				listener.onDeleteSuccess(commentId, 0, message);
			}
		}else{
			
			int code = result == null ? -1 : result.code;
			String message;
			if(result == null || TextUtils.isEmpty(result.message)) {
				// The code, -1 when there was no response, is formatted into the fallback text.
				message = context.getString(R.string.deleteCommentFailedWithCode, code);
			} else {
				message = result.message;
			}
			
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			
			if(listener != null){
				listener.onDeleteFailure(commentId, code, message);
			}
		}
		
		// Called after both outcomes, including a null result.
		LoginExpiredHandler.handleErrorResult(this.context, result);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if(progressDialog == null) {
			// Created on first use, then shown again rather than rebuilt.
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.deletingComment), true, false);
		} else {
			progressDialog.show();
		}
	}
}
