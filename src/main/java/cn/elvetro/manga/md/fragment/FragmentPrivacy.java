/*
 * Shows a dialog with two privacy switches, collection and comment, backed by bits 1 and 2 of the
 * privacy mask in UserSession. Tapping a row flips its switch at once, cancels any unfinished
 * update for that row and starts an UpdateTask. In the background the task XORs the bit into the
 * mask, sends it to the server, and saves it locally only when the response code is 0. On failure
 * it shows the server message, or shows a toast and rereads the switches from the stored mask. A
 * logout listener also rereads them; it is registered in onCreate and removed in onDestroy, where
 * unfinished tasks are also cancelled.
 */
package cn.elvetro.manga.md.fragment;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.MessageResponse;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.wbk.ui.R;

public class FragmentPrivacy
  extends BukaBaseDialogFragment
  implements View.OnClickListener
{
  private RadioButton switchCollection;
  private RadioButton switchComment;
  private UpdateTask collectionTask;
  private UpdateTask commentTask;
  private PrivacyListener settingsListener = new PrivacyListener();
  
  // Flips the given privacy bit and stores the new mask once the server accepts it.
  private synchronized MessageResponse updateSetting(int flag)
  {
    // For example, mask 1 with flag 2 gives 3, and mask 3 with flag 1 gives 2. Synchronized so two
    // row tasks on this fragment do not interleave their read and write of the mask.
    int mask = UserSession.getInstance().getUserInfo().getPrivacyMask() ^ flag;
    MessageResponse response = new ApiClient().setMask(UserSession.getInstance().getUserInfo().getToken(), mask);
    // A null or non-zero response leaves the stored mask unchanged, so refreshSwitches can restore
    // the old state.
    if ((response != null) && (response.code == 0))
    {
      UserSession.getInstance().getUserInfo().setPrivacyMask(mask);
      UserSession.getInstance().saveUserPoint(getActivity());
    }
    return response;
  }
  
  private void refreshSwitches()
  {
    int mask = UserSession.getInstance().getUserInfo().getPrivacyMask();
    // A set bit shows its switch unchecked. Mask 0 shows both switches checked, mask 3 shows both
    // unchecked, and mask 2 checks only collection.
    boolean collectionChecked = (mask & 0x1) != 1;
    this.switchCollection.setChecked(collectionChecked);
    boolean commentChecked = (mask & 0x2) != 2;
    this.switchComment.setChecked(commentChecked);
  }
  
  private void showErrorDialog(String message)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.TipsTitle);
    builder.setMessage(message);
    builder.setPositiveButton(R.string.btnOk, null);
    builder.show();
  }
  
  private void toggleCollection()
  {
    // The switch is flipped before the server answers. If the update fails without a server
    // message, refreshSwitches puts it back from the stored mask.
    this.switchCollection.setChecked(!this.switchCollection.isChecked());
    // A cancelled AsyncTask does not get onPostExecute, so only the latest task for this row
    // delivers a result to applyResult.
    if ((this.collectionTask != null) && (this.collectionTask.getStatus() != AsyncTask.Status.FINISHED)) {
      this.collectionTask.cancel(true);
    }
    // Type 1 is the collection bit, matching the mask & 1 test in refreshSwitches.
    this.collectionTask = new UpdateTask(1);
    this.collectionTask.executeTask(new Void[0]);
  }
  
  private void toggleComment()
  {
    this.switchComment.setChecked(!this.switchComment.isChecked());
    if ((this.commentTask != null) && (this.commentTask.getStatus() != AsyncTask.Status.FINISHED)) {
      this.commentTask.cancel(true);
    }
    // Type 2 is the comment bit, matching the mask & 2 test in refreshSwitches.
    this.commentTask = new UpdateTask(2);
    this.commentTask.executeTask(new Void[0]);
  }
  
  @Override
  public void onClick(View view)
  {
    switch (view.getId())
    {
    case R.id.collection_Layout: 
      toggleCollection();
      break;
    case R.id.comment_layout: 
      toggleComment();
      break;
    default: 
      break;
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Registered here and removed in onDestroy, so the UserSession listener list does not keep
    // this fragment after it is destroyed.
    UserSession.getInstance().addListener(this.settingsListener);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_privacy, container, false);
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    UserSession.getInstance().removeListener(this.settingsListener);
    // Cancelling here stops finished network calls from posting dialogs or toasts to a destroyed
    // fragment.
    if ((this.collectionTask != null) && (this.collectionTask.getStatus() != AsyncTask.Status.FINISHED)) {
      this.collectionTask.cancel(true);
    }
    if ((this.commentTask != null) && (this.commentTask.getStatus() != AsyncTask.Status.FINISHED)) {
      this.commentTask.cancel(true);
    }
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    ((Toolbar)view.findViewById(R.id.toolbar)).setNavigationOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View clicked)
      {
        FragmentPrivacy.this.dismiss();
      }
    });
    this.switchCollection = ((RadioButton)view.findViewById(R.id.switch_collection));
    this.switchComment = ((RadioButton)view.findViewById(R.id.switch_comment));
    view.findViewById(R.id.collection_Layout).setOnClickListener(this);
    view.findViewById(R.id.comment_layout).setOnClickListener(this);
    // The switch views exist only from this point, so the first sync with the stored mask happens
    // here and not in onCreate.
    refreshSwitches();
  }
  
  /**
   * Runs one privacy update for a single bit. The work goes through doInBackground to
   * updateSetting, and the result comes back through onPostExecute to applyResult.
   */
  class UpdateTask
    extends BaseAsyncTask
  {
    private int type;
    
    public UpdateTask(int type)
    {
      this.type = type;
    }
    
    protected MessageResponse runUpdate(Void... params)
    {
      return FragmentPrivacy.this.updateSetting(this.type);
    }
    
    protected void applyResult(MessageResponse response)
    {
      super.onPostExecute(response);
      if ((response != null) && (response.code == 0))
      {
        // On success it calls notifyLogout on UserSession. PrivacyListener is among the listeners
        // registered there, and it rereads the switches.
        UserSession.getInstance().notifyLogout();
      }
      else if ((response != null) && (!TextUtils.isEmpty(response.message3)))
      {
        // A server-supplied message is shown in a dialog, and the switches are left as the user
        // set them.
        FragmentPrivacy.this.showErrorDialog(response.message3);
      }
      else
      {
        // With no usable response, a centered toast reports the failure and the switches are
        // reread from the stored mask, undoing the optimistic flip.
        String message = FragmentPrivacy.this.getActivity().getString(R.string.hd_update_failed);
        Toast toast = Toast.makeText(FragmentPrivacy.this.getActivity(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        FragmentPrivacy.this.refreshSwitches();
      }
    }
    
    @Override
    protected Object doInBackground(Object[] params)
    {
      // Bridges the raw AsyncTask signature to the typed runUpdate.
      return runUpdate((Void[])params);
    }
    
    @Override
    protected void onPostExecute(Object result)
    {
      applyResult((MessageResponse)result);
    }
  }
  
  /**
   * Rereads the switches from the stored mask whenever UserSession reports a logout, including the
   * notifyLogout that a successful update triggers.
   */
  class PrivacyListener
    implements UserSession.LogoutListener
  {
    @Override
    public void onLogout()
    {
      FragmentPrivacy.this.refreshSwitches();
    }
  }
}
