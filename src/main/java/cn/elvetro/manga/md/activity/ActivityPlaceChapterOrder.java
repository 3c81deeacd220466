/*
 * Lets the user buy either one manga chapter or a short run of following chapters. onCreate reads
 * the manga and chapter ids and finishes at once if either is 0. Otherwise LoadPaymentInfoTask
 * fetches MangaDetail with the session credentials, applyPaymentInfo works out the single price
 * and the run, and refreshPriceText shows both options. The order button builds a JSON list of
 * items and runs PlaceOrderTask. On success that task opens ActivityPayForOrder under request
 * 1001. setChapterResult reports an outcome to the caller: 0 for back, 1 for paid, 2 for already
 * bought, 3 for the valid-period case, 4 for the toolbar, and 5 for a missing chapter.
 */
package cn.elvetro.manga.md.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.MangaDetail;
import cn.elvetro.manga.logic.PayWayResult;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.model.ReadPosition;
import cn.elvetro.manga.md.store.PurchaseRecordStore;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.manga.ui.UnitFormatter;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.manga.util.NumberFormatter;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPlaceChapterOrder extends BukaTranslucentActivity implements
        View.OnClickListener, ViewDownloadStatusBox.RetryListener {
    /**
     * Read from the "mid" and "cid" extras; onCreate requires both to be non-zero.
     */
    private int mangaId;
    private int chapterId;
    private String mangaName;
    /**
     * Set by applyPaymentInfo to the link whose id equals chapterId. refreshPriceText shows
     * nothing while it is null.
     */
    private MangaDetail.Link selectedChapter;
    /**
     * The run starts at the selected chapter and holds at most five links. nPrice is the sum of
     * their prices and singlePrice is the selected chapter's price. Prices are in hundredths, so
     * 150 is shown as 1.50.
     */
    private List<MangaDetail.Link> chapters = new ArrayList<MangaDetail.Link>();
    private int singlePrice;
    private int nPrice;

    public TextView singleText;
    public TextView nText;
    private RadioButton singleRadio;
    private RadioButton nRadio;
    private ViewDownloadStatusBox statusBox;

    private ProgressDialog progressDialog;

    private LoadPaymentInfoTask loadTask;
    private PlaceOrderTask orderTask;

    private class LoadPaymentInfoTask extends BaseAsyncTask {
        protected MangaDetail fetchPaymentInfo(Void... p) {
            // The credentials are read from UserSession each time the fetch runs.
            int userId = UserSession.getInstance().getUserInfo().getUserId();
            String userToken = UserSession.getInstance().getUserInfo().getToken();
            String sessionKey = UserSession.getInstance().getUserInfo().getSessionKey();

            ApiClient api = new ApiClient();
            return api.getMangaDetail(mangaId, userId, userToken, "", sessionKey);
        }

        protected void handlePaymentInfo(MangaDetail info) {
            super.onPostExecute(info);

            statusBox.hide();

            // Success needs code 0 and a non-null links array. The price text is refreshed only
            // after the run has been rebuilt.
            if (info != null && info.code == 0 && info.links != null) {
                applyPaymentInfo(info);
                refreshPriceText();
            } else {
                statusBox.showErrorRes(R.string.request_manga_payment_info_failed, R.string.btnRetry, 0);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPaymentInfo((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handlePaymentInfo((MangaDetail) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            statusBox.showDefaultLoading();
        }
    }

    private void applyPaymentInfo(MangaDetail info) {
        // An already paid chapter returns result 2 and finishes before any sorting or pricing is
        // done.
        if (containsId(info.paidChapters, chapterId)) {
            showMessage(R.string.place_order_result_paid);
            setChapterResult(2);
            finish();
            return;
        }

        // Sorts ascending by chapterId so that the chapters after the selected one follow it, e.g.
        // ids 3, 1, 2 become 1, 2, 3.
        Arrays.sort(info.links, new Comparator() {
            public int compareLinks(MangaDetail.Link a, MangaDetail.Link b) {
                return a.chapterId - b.chapterId;
            }

            @Override
            public int compare(Object a, Object b) {
                return compareLinks((MangaDetail.Link) a, (MangaDetail.Link) b);
            }
        });

        // Clears earlier state because a price-change reply (204) reloads and reapplies the data.
        selectedChapter = null;
        chapters.clear();
        singlePrice = 0;
        nPrice = 0;

        // Links before the selected chapter are skipped. From the selected chapter on, each link
        // is tested and the first one that fails ends the loop. For example, with four priced,
        // unpaid links after it in the same high word, the run reaches five and the sixth link
        // breaks out of the loop.
        boolean found = false;
        int lastVolume = 0;
        for (MangaDetail.Link link : info.links) {
            if (link.chapterId == chapterId) {
                found = true;
                selectedChapter = link;
                singlePrice = link.price;
                // The selected chapter's high word fixes the group, so the run never crosses into
                // a link whose high word differs.
                lastVolume = UnitFormatter.highWord(link.chapterId);
            }

            if (found) {
                int volume = UnitFormatter.highWord(link.chapterId);
                // The selected chapter is itself the first link tested, so a chapter with both
                // prices at 0 leaves the run empty.
                if ((link.price > 0 || link.reducedPrice > 0)
                        && chapters.size() < 5
                        && lastVolume == volume
                        && !containsId(info.paidChapters, link.chapterId)) {
                    chapters.add(link);
                    // Adds price even when the link was accepted only because of its reducedPrice.
                    nPrice += link.price;
                }else {
                    break;
                }
            }
        }

        // A requested chapter absent from the links returns result 5 and closes the screen.
        if (!found) {
            showMessage(R.string.place_order_result_no_chapter);
            setChapterResult(5);
            finish();
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private class PlaceOrderTask extends BaseAsyncTask {
        /**
         * The user id and token are captured when the task is constructed, not when the request
         * runs.
         */
        private int userId = UserSession.getInstance().getUserInfo().getUserId();
        private String userToken = UserSession.getInstance().getUserInfo().getToken();
        /**
         * orderType is sent with the order and also forms the prefix of thirdData.
         */
        private int orderType = 30;
        private int payType = 1;
        private int amount;
        private int totalAmount;
        private String orderJson;
        private String orderName;

        public PlaceOrderTask(int amount, String orderJson, String orderName) {
            super();

            this.amount = amount;
            // totalAmount always equals amount for these orders.
            totalAmount = amount;
            this.orderJson = orderJson;
            this.orderName = orderName;
        }

        protected PayWayResult doOrderRequest(Void... p) {
            ApiClient api = new ApiClient();
            return api.placeOrder(userId, orderType, userToken, payType, amount, totalAmount, orderJson, "", "", "", 0);
        }

        protected void handleOrderResult(PayWayResult r) {
            super.onPostExecute(r);
            hideProgress();

            if (r != null) {
                switch (r.code) {
                    case 0: //下单成功
                        // Joins the type and the order id, e.g. order 9876 gives "30,9876". The
                        // pay screen reports back under 1001 to onActivityResult.
                        String thirdData = orderType + "," + r.orderId;
                        ActivityPayForOrder.start(ActivityPlaceChapterOrder.this,
                                1001,
                                r.orderId, amount, orderName, orderName, "ORDER", thirdData,
                                r.display, r.payWays);
                        break;
                    case 204: //价格已更改
                        showMessage(R.string.orderChapterPriceError);
                        // Reloads the payment info so that the changed prices are recomputed and
                        // shown.
                        loadPaymentInfo();
                        break;
                    case 221: //已经购买
                        showMessage(R.string.orderChapterBought);
                        setChapterResult(2);
                        finish();
                        break;
                    case 222: //该作品在有效期内，不能购买
                        showMessage(R.string.orderChapterExpired);
                        setChapterResult(3);
                        finish();
                        break;
                    default:
                        // With no server message, a toast shows the numeric code; otherwise the
                        // message is shown in a dialog.
                        if (TextUtils.isEmpty(r.message)) {
                            showToast(getString(R.string.orderChapterFailed, r.code));
                        } else {
                            showErrorDialog(r.message);
                        }
                        break;
                }
            } else {
                Toast.makeText(ActivityPlaceChapterOrder.this, R.string.place_order_failed, Toast.LENGTH_LONG).show();
            }

            // Runs for every outcome, including a null result.
            LoginExpiredHandler.handleErrorResult(ActivityPlaceChapterOrder.this, r);
        }

        @Override
        protected Object doInBackground(Object[] p) {
            return doOrderRequest((Void[]) p);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleOrderResult((PayWayResult) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress();
        }
    }

    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.TipsTitle);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.btnOk, null);
        builder.show();
    }

    /**
     * A JSONException here leaves the object with whatever keys were already put.
     */
    private JSONObject buildOrderItem(int mangaId, int chapterId) {
        JSONObject o = new JSONObject();
        try {
            o.put("mid", mangaId);
            o.put("cid", chapterId);
        } catch (JSONException e) {
        }
        return o;
    }

    private void showMessage(int textId) {
        showToast(getString(textId));
    }

    /**
     * A linear scan; chapterIds must not be null, because iterating a null list throws.
     */
    private boolean containsId(List<Integer> chapterIds, int id) {
        for (Integer cid : chapterIds) {
            if (cid.intValue() == id) {
                return true;
            }
        }
        return false;
    }

    private void readIntent() {
        mangaId = getIntent().getIntExtra("mid", 0);
        chapterId = getIntent().getIntExtra("cid", 0);
        mangaName = getIntent().getStringExtra("manga_name");
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's back arrow reports 4, while the system back key reports 0 through
                // onBackPressed.
                setChapterResult(4);
                finish();
            }
        });

        singleText = (TextView) findViewById(R.id.single_text);
        nText = (TextView) findViewById(R.id.n_text);
        singleRadio = (RadioButton) findViewById(R.id.single_radio);
        nRadio = (RadioButton) findViewById(R.id.n_radio);
        findViewById(R.id.single_layout).setOnClickListener(this);
        findViewById(R.id.n_layout).setOnClickListener(this);
        findViewById(R.id.place_order).setOnClickListener(this);
        statusBox = (ViewDownloadStatusBox) findViewById(R.id.downloadStatusBox);
        statusBox.reset();
        statusBox.setIDownloadStatusBoxBtn(this);
    }

    private void selectSingle() {
        singleText.setTextColor(getResources().getColor(R.color.text_emphasized));
        nText.setTextColor(getResources().getColor(R.color.text_title));
        singleRadio.setChecked(true);
        nRadio.setChecked(false);
    }

    private void selectN() {
        singleText.setTextColor(getResources().getColor(R.color.text_title));
        nText.setTextColor(getResources().getColor(R.color.text_emphasized));
        singleRadio.setChecked(false);
        nRadio.setChecked(true);
    }

    private void loadPaymentInfo() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new LoadPaymentInfoTask();
        loadTask.executeTask(new Void[0]);
    }

    /**
     * Each refresh resets the choice to the single chapter. The multi-chapter option is shown only
     * when the run has more than one chapter.
     */
    private void refreshPriceText() {
        if (selectedChapter != null) {
            singleText.setText(getString(R.string.buy_single_chapter,
                    UnitFormatter.formatUnitShort(this, selectedChapter.chapterId),
                    NumberFormatter.formatTwoDecimals(singlePrice / 100.0f)));
            selectSingle();
            if (chapters.size() > 1) {
                findViewById(R.id.n_layout).setVisibility(View.VISIBLE);
                // The label uses the low words of the first and last ids in the run, followed by
                // the selected chapter's unit name.
                nText.setText(getString(R.string.buy_n_chapter, String.format("%d-%d%s",
                        UnitFormatter.lowWord(chapters.get(0).chapterId),
                        UnitFormatter.lowWord(chapters.get(chapters.size() - 1).chapterId),
                        UnitFormatter.getUnitMenuName(this, selectedChapter.chapterId)),
                        NumberFormatter.formatTwoDecimals(nPrice / 100.0f)));
                nRadio.setChecked(false);
            } else {
                findViewById(R.id.n_layout).setVisibility(View.GONE);
            }
        }
    }

    private void showProgress() {
        // The dialog is created on first use and reused after that.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, null,
                    getString(R.string.placing_order), true);
        } else {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    // ViewDownloadStatusBox.RetryListener
    @Override
    public void onRetry(int style) {
        loadPaymentInfo();
    }
    // ViewDownloadStatusBox.RetryListener

    public void setChapterResult(int resultCode) {
        // The result Intent always carries the manga and chapter ids so the caller can tell which
        // chapter the outcome is for.
        Intent data = new Intent();
        data.putExtra("mid", mangaId);
        data.putExtra("cid", chapterId);
        setResult(resultCode, data);
    }

    public void placeOrder() {
        JSONArray array = new JSONArray();
        String orderName;
        int amount;
        // The single option is used when its radio is checked; otherwise the order covers the
        // whole run and its summed price.
        if (singleRadio.isChecked()) {
            amount = singlePrice;
            orderName = String.format("%s %s", mangaName,
                    UnitFormatter.formatUnitShort(this, selectedChapter.chapterId));
            array.put(buildOrderItem(mangaId, selectedChapter.chapterId));
        } else {
            amount = nPrice;

            if (chapters.size() == 1) {
                orderName = String.format("%s %s", mangaName,
                        UnitFormatter.formatUnitShort(this, chapters.get(0).chapterId));
            } else {
                orderName = String.format("%s %d-%d%s", mangaName,
                        UnitFormatter.lowWord(chapters.get(0).chapterId),
                        UnitFormatter.lowWord(chapters.get(chapters.size() - 1).chapterId),
                        UnitFormatter.getUnitMenuName(this, selectedChapter.chapterId));

            }

            for (MangaDetail.Link link : chapters) {
                array.put(buildOrderItem(mangaId, link.chapterId));
            }
        }

        String orderDetails = array.toString();
        // Cancels any pending order task before starting the new one.
        if (orderTask != null) {
            orderTask.cancel(true);
        }
        orderTask = new PlaceOrderTask(amount, orderDetails, orderName);
        orderTask.executeTask(new Void[0]);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1001:
                // Result 1 from the pay screen means payment succeeded. The chapter is then
                // recorded in PurchaseRecordStore with the current time, and this screen reports 1
                // and closes.
                if (resultCode == 1) {//pay ok
                    PurchaseRecordStore.getInstance()
                            .put(new ReadPosition(mangaId, chapterId, System.currentTimeMillis()));
                    setChapterResult(1);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        setChapterResult(0);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.single_layout:
                selectSingle();
                break;

            case R.id.n_layout:
                selectN();
                break;

            case R.id.place_order:
                placeOrder();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntent();
        // Without both ids no layout is set and the activity closes at once.
        if (mangaId != 0 && chapterId != 0) {
            setContentView(R.layout.act_place_chapter_order);
            initViews();
            loadPaymentInfo();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (orderTask != null) {
            orderTask.cancel(true);
            orderTask = null;
        }
        // Dismisses the progress dialog in case an order task was still running.
        hideProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatReporter.onActivityStopped(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatReporter.onActivityStarted(this);
    }
}
