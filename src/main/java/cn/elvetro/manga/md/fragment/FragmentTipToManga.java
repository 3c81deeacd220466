/*
 * Shows a full-screen dialog where the signed-in user spends monthly tickets on one manga. Once
 * the view exists, LoadTicketTask fetches the user's ticket ids in the background. showTicketInfo
 * stores them in ticketInfo, picks a default selectedIndex, and shows one of three layouts above a
 * row of five number cells. Tapping a cell moves selectedIndex. Tapping ok either sends the first
 * selectedIndex + 1 ids through TipToMangaTask, or, when there are no tickets, opens ActivityVip.
 * After a successful tip, a host activity that implements TipListener is told the manga id and
 * ticket count, and the dialog closes.
 */
package cn.elvetro.manga.md.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.activity.ActivityVip;
import cn.elvetro.manga.md.model.TidListResult;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.wbk.ui.R;

public class FragmentTipToManga extends FullScreenDialogFragment implements View.OnClickListener, ViewDownloadStatusBox.RetryListener{
    public static final String TAG = FragmentTipToManga.class.getSimpleName();

    /**
     * Comes from the "mid" argument in onCreate, and stays 0 when there are no arguments.
     */
    private int mangaId;
    /**
     * Stays null until a load succeeds; onClick ignores the ok button while it is null.
     */
    private TidListResult ticketInfo;
    private TextView availableTicketText;
    private TextView selectedTicketText;
    private LinearLayout ticketNumLayout;
    private LinearLayout notVipLayout;
    private LinearLayout noTicketLayout;
    private Button okButton;
    private ViewDownloadStatusBox statusBox;
    private ProgressDialog progressDialog;
    private TipListener listener;

    /**
     * This is a zero-based cell index, and the number of tickets spent is selectedIndex + 1. It is
     * -1 until showTicketInfo runs, which sets it before it builds the cells.
     */
    private int selectedIndex = -1;

    /**
     * Sends the chosen ticket ids to the server for one manga, with a blocking progress dialog
     * shown while it runs.
     */
    private class TipToMangaTask extends BaseAsyncTask<Void, Void, BaseResponse>{
        private int userId;
        private String sessionKey;
        private int mangaId;
        private int[] ticketIds;

        public TipToMangaTask(int mangaId, int[] ticketIds){
            this.mangaId = mangaId;
            this.ticketIds = ticketIds;
            // The user id and session key are read when the task is built in submitTip, not inside
            // the background work.
            this.userId = UserSession.getInstance().getUserInfo().getUserId();
            this.sessionKey = UserSession.getInstance().getUserInfo().getSessionKey();
        }

        @Override
        protected BaseResponse doInBackground(Void... params) {
            return new ApiClient().buyMonthlyTicket(userId,sessionKey,mangaId,ticketIds);
        }

        @Override
        protected void onPostExecute(BaseResponse result) {
            super.onPostExecute(result);

            // The task can finish after the dialog has been removed. This guard keeps getString,
            // getContext and dismiss from running on a fragment that is no longer attached.
            if(!isAdded()) return;

            hideProgress();
            // A code of 0 means success; a null result counts as a failure.
            if(result != null && result.code == 0){
                showToast(R.string.tip_to_manga_success);
                // The count is the number of ids that were sent, for example 3 when selectedIndex
                // is 2.
                if(listener != null) listener.onTipped(mangaId,ticketIds.length);
                dismiss();
            }else{
                showToast(R.string.tip_to_manga_failed);
            }
            // This runs on success and on failure alike, so an error code in result is passed on
            // after the toast either way.
            LoginExpiredHandler.handleErrorResult(getContext(), result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress();
        }
    }
    /**
     * Fetches the user's ticket ids and VIP status, using the status box for the loading and error
     * states.
     */
    private class LoadTicketTask extends BaseAsyncTask<Void, Void, TidListResult>{
        private int userId;
        private String sessionKey;

        public LoadTicketTask(){
            this.userId = UserSession.getInstance().getUserInfo().getUserId();
            this.sessionKey = UserSession.getInstance().getUserInfo().getSessionKey();
        }

        @Override
        protected TidListResult doInBackground(Void... params) {
            return new ApiClient().getMonthlyTicketInfo(userId,sessionKey);
        }

        @Override
        protected void onPostExecute(TidListResult result) {
            super.onPostExecute(result);

            if(!isAdded()) return;

            statusBox.hide();
            if(result != null && result.code == 0){
                showTicketInfo(result);
            }else{
                // The retry button comes back through onRetry, which starts a new LoadTicketTask.
                statusBox.showErrorRes(R.string.requestRetryTips,R.string.btnRetry,0);
            }

            LoginExpiredHandler.handleErrorResult(getContext(), result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            statusBox.showDefaultLoading();
        }
    }
    /**
     * The caller must make sure ticketInfo.tids holds more than selectedIndex entries; onClick
     * only checks that it is not empty. For example, with 7 tickets and the default selectedIndex
     * of 2, tids gets the first three ids.
     */
    private void submitTip(){
        // Spend the first selectedIndex + 1 tickets
        int[] tids = new int[selectedIndex+1];
        for (int i = 0;i < tids.length;i++){
            tids[i] = ticketInfo.tids[i];
        }
        new TipToMangaTask(mangaId,tids).executeTask(new Void[0]);
    }

    /**
     * The dialog is built once and shown again on later submits. It is indeterminate and not
     * cancelable, so the user cannot close it while the request runs.
     */
    private void showProgress(){
        if(progressDialog == null){
            progressDialog = ProgressDialog.show(getContext(),null,getString(R.string.tiping_to_manga),true,false);
        }else{
            progressDialog.show();
        }
    }

    /**
     * Only dismisses the dialog; the instance is kept so showProgress can reuse it.
     */
    private void hideProgress(){
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    private void loadTicketInfo(){
        new LoadTicketTask().executeTask(new Void[0]);
    }

    /**
     * The default selectedIndex must be set before the cell loop, because createTicketView marks
     * the cell that matches it as selected.
     */
    private void showTicketInfo(TidListResult result){
        ticketInfo = result;
        int ticketNum = 0;
        if(ticketInfo.tids != null){
            ticketNum = ticketInfo.tids.length;
        }
        availableTicketText.setText(getString(R.string.available_ticket_num,ticketNum));
        if(ticketNum > 0){
            // This picks the middle of the visible cells: min(5, n) / 2. That gives index 0 (1
            // ticket) for n = 1, index 1 for n = 2 or 3, and index 2 (3 tickets) for n of 4 or
            // more.
            selectedIndex = Math.min(5,ticketNum)/2;
            selectedTicketText.setText(getString(R.string.selected_ticket,selectedIndex+1,ticketNum));
        }else{
            // With no tickets the text shows 0, and no cell is clickable, so selectTicket cannot
            // run.
            selectedIndex = 0;
            selectedTicketText.setText(getString(R.string.selected_ticket,0,ticketNum));
        }

        // There are three states. With tickets, the selector shows. With no tickets and vipStatus
        // 1, noTicketLayout shows. Otherwise, notVipLayout shows. In the last two states ok opens
        // ActivityVip.
        if (ticketNum > 0){
            notVipLayout.setVisibility(View.GONE);
            ticketNumLayout.setVisibility(View.VISIBLE);
            noTicketLayout.setVisibility(View.GONE);
            okButton.setText(R.string.tip_to_manga);
        }else {
            if(result.vipStatus == 1){
                notVipLayout.setVisibility(View.GONE);
                ticketNumLayout.setVisibility(View.GONE);
                noTicketLayout.setVisibility(View.VISIBLE);
                okButton.setText(R.string.get_monthly_ticket);
            }else {
                ticketNumLayout.setVisibility(View.GONE);
                notVipLayout.setVisibility(View.VISIBLE);
                noTicketLayout.setVisibility(View.GONE);
                okButton.setText(R.string.get_monthly_ticket);
            }
        }

        // The cells are cleared first, so a retry or a second load does not add a second row.
        ticketNumLayout.removeAllViews();
        // Five cells are always added. The ones past the ticket count are INVISIBLE, not GONE, so
        // they keep their space and each visible cell stays one fifth wide.
        for (int i = 0; i < 5;i++){
            View ticketNumView = createTicketView(i);
            if(i >= ticketNum){
                ticketNumView.setVisibility(View.INVISIBLE);
            }else {
                // Only visible cells get a tag and a listener, so the Integer cast in onClick
                // never meets a cell without a tag.
                ticketNumView.setOnClickListener(this);
                ticketNumView.setTag(i);
            }
            // A width of 0 with a weight of 1 splits the row evenly among the five cells.
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT);
            ((LinearLayout.LayoutParams) params).weight = 1;
            ticketNumLayout.addView(ticketNumView,params);
        }
    }

    /**
     * Cell i was added as child i, so an index also serves as a child position. The old
     * selectedIndex must point at an existing cell. Tapping the cell that is already selected does
     * nothing.
     */
    private void selectTicket(int selectedIndex){
        if(this.selectedIndex != selectedIndex){
            ticketNumLayout.getChildAt(this.selectedIndex).findViewById(R.id.num).setSelected(false);
            ticketNumLayout.getChildAt(selectedIndex).findViewById(R.id.num).setSelected(true);
            this.selectedIndex = selectedIndex;
            selectedTicketText.setText(getString(R.string.selected_ticket,this.selectedIndex+1,ticketInfo.tids.length));
        }
    }

    /**
     * The cell is inflated with attachToRoot set to false, because showTicketInfo adds it itself
     * with weighted layout params.
     */
    private View createTicketView(int index){
        View v = LayoutInflater.from(getContext()).inflate(R.layout.item_ticket_num,ticketNumLayout,false);
        TextView numText = (TextView) v.findViewById(R.id.num);
        numText.setText(String.valueOf(index+1));
        numText.setSelected(selectedIndex == index);
        return v;
    }

    private void showToast(int strId){
        Toast.makeText(getContext(),strId,Toast.LENGTH_LONG).show();
    }

    /**
     * The manga id goes into the arguments, so it survives when the fragment is recreated;
     * onCreate reads it back under "mid".
     */
    public static FragmentTipToManga newInstance(int mid){
        Bundle b = new Bundle();
        b.putInt("mid",mid);
        FragmentTipToManga dialog = new FragmentTipToManga();
        dialog.setArguments(b);
        return dialog;
    }

    /**
     * Any retry reason triggers a full reload of the ticket info.
     */
    @Override
    public void onRetry(int reason) {
        loadTicketInfo();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof TipListener){
            listener = (TipListener) context;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ok:
                if(ticketInfo != null){
                    if(ticketInfo.tids != null && ticketInfo.tids.length > 0){
                        submitTip();
                    }else{
                        startActivity(new Intent(getContext(), ActivityVip.class));
                    }
                }
                break;
            // This is the id of the root of each inflated ticket cell, which is the view that gets
            // the click listener in showTicketInfo.
            case R.id.ticket_num_item_layout:
                selectTicket((Integer) view.getTag());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        if(b != null){
            mangaId = b.getInt("mid",0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tip_to_manga,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        availableTicketText = (TextView) view.findViewById(R.id.available_ticket);
        selectedTicketText = (TextView) view.findViewById(R.id.selected_monthly_ticket);
        ticketNumLayout = (LinearLayout) view.findViewById(R.id.ticket_num_layout);
        notVipLayout = (LinearLayout) view.findViewById(R.id.not_vip_layout);
        noTicketLayout = (LinearLayout) view.findViewById(R.id.none_ticket_layout);
        okButton = (Button) view.findViewById(R.id.ok);
        okButton.setOnClickListener(this);
        statusBox = (ViewDownloadStatusBox) view.findViewById(R.id.status_box);
        statusBox.setIDownloadStatusBoxBtn(this);
        loadTicketInfo();
    }

    @Override
    public void onDestroyView() {
        // The progress dialog is tied to the host window, so it goes away with the view.
        hideProgress();
        super.onDestroyView();
    }

    /**
     * The host activity implements this to hear about a tip; tipCount is the number of tickets
     * spent.
     */
    public interface TipListener{
        public void onTipped(int mangaId,int tipCount);
    }
}
