/*
 * Lets the user pick seats in one venue area on a seat map, then places an order and hands off to
 * a payment screen. onCreate reads the launch extras and starts SeatPlanTask, whose result
 * applySeatPlan turns into the row-indexed seatRows grid; the inner SeatAdapter reads that grid
 * and pickedSeats to tell SeatChooseView how to draw each cell. Taps on the map (onSeatClick) or
 * on a picked-seat chip (SeatClickListener) add to or remove from pickedSeats, and each such
 * change ends in refreshSummary, which redraws the footer and the map. The confirm button runs
 * OrderTask; on success ActivityPayForOrder is started with request code 1001, and
 * onActivityResult either finishes with RESULT_OK or marks the order pending, which makes leaving
 * ask first and release that order.
 */
package cn.elvetro.manga.md.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.common.widget.FlowRadioGroup;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.StatEvents;
import cn.elvetro.manga.logic.PayWayResult;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.model.seat.Seat;
import cn.elvetro.manga.md.model.seat.Section;
import cn.elvetro.manga.md.model.seat.SeatMap;
import cn.elvetro.manga.md.widget.seatchoose.SeatChooseView;
import cn.elvetro.manga.md.widget.seatchoose.seat.SeatProviderBase;
import cn.elvetro.manga.ui.BukaBaseActivity;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.manga.util.MathUtils;
import cn.elvetro.manga.util.NumberFormatter;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择分区座位
 */
public class ActivityPickAreaSeat extends BukaBaseActivity implements View.OnClickListener,
        SeatChooseView.OnSeatClickListener, ViewDownloadStatusBox.RetryListener {

    // 数据
    private int goodsId;          // 演出ID
    private String goodsName;     // 演出名字
    private int placeId;          // 选择的场次ID
    private int areaId;           // 选择座位分区ID
    /**
     * Starts at 4 and is replaced by the plan's maxNum in applySeatPlan; onSeatClick refuses a new
     * pick once pickedSeats reaches it.
     */
    private int seatLimit = 4;    // 座位票数量限制
    private int refer;            // 统计参数
    private String referParam;    // 统计参数

    // 已下单但未支付
    private boolean orderPending = false;
    /**
     * True while the picked-seat chips are folded away by the switcher; animateSeatArea reads it
     * at the end of an animation to choose GONE or VISIBLE, and refreshSummary resets it to false
     * whenever seats remain picked.
     */
    private boolean seatsCollapsed = false;
    // 选择的座位
    private List<Seat> pickedSeats = new ArrayList<>();
    /**
     * Pool of chip views taken off pickedSeatGroup on removal; createPickedView takes from the
     * front before inflating, so repeated pick and unpick reuses layouts instead of inflating new
     * ones.
     */
    private List<View> recycledViews = new ArrayList<>();

    // 座位数据，按行保存，每行包含该行的座位
    private int rowCount, columnCount;
    /**
     * Indexed by 0-based row; an entry stays null when no seat of the plan falls in that row, and
     * inside a Section the columns without a seat are null as well, so readers check both levels.
     */
    private Section[] seatRows;
    private SeatAdapter seatAdapter = new SeatAdapter();
    private SeatClickListener seatClickListener = new SeatClickListener();

    /**
     * Kept so a switcher tap can end a running animation before starting the opposite one.
     */
    private ValueAnimator heightAnimator;
    /**
     * Height measured just before collapsing; expanding animates from 0 back to this value, so it
     * only holds a real height after at least one collapse.
     */
    private int expandedHeight;

    // UI
    private Toolbar toolbar;
    private TextView titleText;
    private Button confirmButton;
    private ImageView switcher;
    private TextView totalPriceText;
    private TextView seatCountText;
    private FlowRadioGroup pickedSeatGroup;
    private SeatChooseView seatChooseView;
    private ProgressDialog progressDialog;
    private Bitmap pickableBitmap, pickedBitmap, soldBitmap;
    private ViewDownloadStatusBox statusBox;

    // 异步任务
    private SeatPlanTask seatPlanTask;
    private OrderTask orderTask;
    /**
     * Set by OrderTask on a code 0 reply; confirmGiveUp passes it to releaseSeat when the user
     * abandons the unpaid order.
     */
    private int orderId;

    /**
     * Starts this screen for a result; the extra keys must match the ones onCreate reads, and a
     * missing int extra there falls back to 0. The caller gets RESULT_OK once the payment screen
     * returns 1, and RESULT_CANCELED when the user gives up through confirmGiveUp.
     */
    public static void start(Activity activity, int goodsId, String goodsName, int placeId,
                             int areaId, int refer, String referParam, int requestCode) {
        Intent intent = new Intent(activity, ActivityPickAreaSeat.class);
        intent.putExtra("gid", goodsId);
        intent.putExtra("goods_name", goodsName);
        intent.putExtra("place_id", placeId);
        intent.putExtra("area_id", areaId);
        intent.putExtra("refer", refer);
        intent.putExtra("refer_param", referParam);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pick_area_seat);

        // 传递过来的参数
        goodsId = getIntent().getIntExtra("gid", 0);
        goodsName = getIntent().getStringExtra("goods_name");
        placeId = getIntent().getIntExtra("place_id", 0);
        areaId = getIntent().getIntExtra("area_id", 0);
        refer = getIntent().getIntExtra("refer", 0);
        referParam = getIntent().getStringExtra("refer_param");

        // Decoded once here and handed out by SeatAdapter.getSeatImage for every cell, so drawing
        // the map does not decode per cell.
        pickableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seat_pickable);
        pickedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seat_picked);
        soldBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seat_sold);

        // 初始化UI
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar arrow goes through confirmGiveUp, so, like the back key, it asks before
        // leaving while an order is pending.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmGiveUp();
            }
        });

        titleText = (TextView) findViewById(R.id.title);
        confirmButton = (Button) findViewById(R.id.seat_ok);
        confirmButton.setOnClickListener(this);
        switcher = (ImageView) findViewById(R.id.switcher);
        switcher.setOnClickListener(this);
        totalPriceText = (TextView) findViewById(R.id.first_footer_text);
        seatCountText = (TextView) findViewById(R.id.second_footer_text);
        pickedSeatGroup = (FlowRadioGroup) findViewById(R.id.seat_group);
        seatChooseView = (SeatChooseView) findViewById(R.id.pick_seat);
        seatChooseView.setItemClickListener(this);
        statusBox = (ViewDownloadStatusBox) findViewById(R.id.downloadStatusBox);
        // The status box is reset and wired to this activity before the first load, so a failed
        // load shows a retry button that lands in onRetry.
        statusBox.reset();
        statusBox.setIDownloadStatusBoxBtn(this);

        // 请求座位表
        loadSeatPlan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any running load or order request and clears the fields, so no later task result
        // is applied to this finished screen through these references.
        if (seatPlanTask != null) {
            seatPlanTask.cancel(true);
            seatPlanTask = null;
        }
        if (orderTask != null) {
            orderTask.cancel(true);
            orderTask = null;
        }
        // Dismisses the progress dialog if an order was still in flight, so it is not left
        // attached to a destroyed window.
        hideProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with StatReporter.onActivityStarted in onResume, so each visible stretch of the
        // screen is reported as one start and one stop.
        StatReporter.onActivityStopped(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatReporter.onActivityStarted(this);
    }

    /**
     * Resets the footer to its no-pick state and rebuilds the seat grid from a successful plan;
     * rowCount and columnCount set here bound every index check in onSeatClick and SeatAdapter.
     */
    private void applySeatPlan(SeatMap seatPlan) {
        titleText.setText(getString(R.string.pick_area_seat, seatPlan.name));
        pickedSeatGroup.setVisibility(View.GONE);
        totalPriceText.setText(getString(R.string.pick_seat_limit, seatPlan.maxNum));
        seatCountText.setText("");
        confirmButton.setEnabled(false);
        confirmButton.setText(R.string.please_pick_seat);

        // init seat array
        rowCount = seatPlan.y;
        columnCount = seatPlan.x;
        seatLimit = seatPlan.maxNum;
        seatRows = new Section[seatPlan.y];

        if (seatPlan.seats != null) {
            for (Seat seat : seatPlan.seats) {
                // Server rows and columns are 1-based; a seat outside 1..rowCount and
                // 1..columnCount is skipped. That keeps the index arithmetic below inside the arrays.
                if (seat.y <= 0 || seat.x <= 0 || seat.y > seatPlan.y
                        || seat.x > seatPlan.x) {
                    continue;
                }

                // Example: in a plan with y 10 and x 20, a seat with y 3 and x 5 lands at
                // seatRows[2].seats[4]; a seat with y 11 was already skipped above.
                int rowIndex = seat.y - 1;
                int columnIndex = seat.x - 1;
                if (seatRows[rowIndex] == null) {
                    Section section = new Section();
                    section.id = rowIndex;
                    // The row label shown by getRowLabel comes from the first seat met in that
                    // row; later seats of the row do not change it.
                    section.name = seat.row;
                    section.seats = new Seat[seatPlan.x];
                    seatRows[rowIndex] = section;
                }
                seatRows[rowIndex].seats[columnIndex] = seat;
            }
        }

        // The adapter is attached only after the grid is filled, and notifyListener makes the view
        // read the new counts and statuses.
        seatChooseView.setAdapter(seatAdapter);
        seatAdapter.notifyListener();
    }

    // 添加选择的座位
    private void addPickedSeat(Seat seat) {
        // Appends without checks; onSeatClick has already confirmed the seat is free and that the
        // limit is not reached.
        pickedSeats.add(seat);
        View seatView = createPickedView(seat);
        pickedSeatGroup.addView(seatView);
        refreshSummary();
    }

    /**
     * Builds one chip for a picked seat, reusing a pooled view when one exists; inflating with
     * attachToRoot false leaves adding the view to addPickedSeat.
     */
    private View createPickedView(Seat seat) {
        View seatView;
        if (!recycledViews.isEmpty()) {
            seatView = recycledViews.remove(0);
        } else {
            seatView = getLayoutInflater().inflate(R.layout.item_seat_picked, pickedSeatGroup, false);
        }

        TextView seatText = (TextView) seatView.findViewById(R.id.name);
        String seatName = seat.name;
        if (TextUtils.isEmpty(seatName)) {
            // A seat without its own name is labelled from its row and col fields through the
            // seat_name string.
            seatName = getString(R.string.seat_name, seat.row, seat.col);
        }
        // Prices are kept as integers in hundredths and divided by 100 only for display; a price
        // of 8050 is shown from 80.5.
        String seatPrice = NumberFormatter.formatTwoDecimals(MathUtils.divide(seat.price, 100.0));
        seatText.setText(getString(R.string.picked_seat_name, seatName, seatPrice));
        seatView.setOnClickListener(seatClickListener);
        // The seat tag lets removePickedSeat find this chip with findViewWithTag and lets
        // SeatClickListener know which seat a tapped chip stands for.
        seatView.setTag(seat);
        return seatView;
    }

    // 删除已选择的座位
    private void removePickedSeat(Seat seat) {
        // List.remove(Object) drops the first element equal to the seat, then the matching chip is
        // detached and pooled for reuse.
        pickedSeats.remove(seat);
        View seatView = pickedSeatGroup.findViewWithTag(seat);
        if (seatView != null) {
            pickedSeatGroup.removeView(seatView);
            recycledViews.add(seatView);
        }
        refreshSummary();
    }

    /**
     * Linear scan of pickedSeats with 1-based seat coordinates turned 0-based for comparison;
     * returns null when the cell is not picked. SeatAdapter calls it for each cell, and the list
     * never grows beyond seatLimit.
     */
    private Seat findPickedSeat(int row, int column) {
        Seat pickedSeat = null;
        for (Seat seat : pickedSeats) {
            if (seat.y - 1 == row && seat.x - 1 == column) {
                pickedSeat = seat;
                break;
            }
        }
        return pickedSeat;
    }

    /**
     * Called from onCreate and onRetry; any earlier request is cancelled and replaced, so
     * seatPlanTask always points at the latest one.
     */
    private void loadSeatPlan() {
        if (seatPlanTask != null) {
            seatPlanTask.cancel(true);
        }

        seatPlanTask = new SeatPlanTask();
        seatPlanTask.executeTask(new Void[0]);
    }

    // 放弃一个已下单没有支付的订单
    private void releaseSeat(final int orderId) {
        // User id and token are read on the calling thread; the cancel request then runs on a
        // plain background thread and its return value is not read, so leaving the screen does not
        // wait for it.
        final int userId = UserSession.getInstance().getUserInfo().getUserId();
        final String token = UserSession.getInstance().getUserInfo().getToken();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiClient client = new ApiClient();
                client.cancelShopOrder(userId, token, orderId);
            }
        }).start();
    }

    // 确定放弃已选择的座位
    private void confirmGiveUp() {
        // With an unpaid order the user must confirm, and only then is the order released and the
        // screen closed; without one it closes with RESULT_CANCELED right away.
        if (orderPending) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.TipsTitle);
            builder.setMessage(R.string.give_up_seat_tips);
            builder.setNegativeButton(R.string.btnCancel, null);
            builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    releaseSeat(orderId);
                    finishWithResult(Activity.RESULT_CANCELED);
                }
            });
            builder.show();
        } else {
            finishWithResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Drives the chip group's layout height from fromY to toY over 300 ms. The group is made
     * visible at the start so collapsing is seen, and at the end its height goes back to
     * WRAP_CONTENT with visibility taken from seatsCollapsed, so a collapsed group ends GONE
     * rather than sitting at height 0.
     */
    private void animateSeatArea(int fromY, int toY) {
        heightAnimator = ValueAnimator.ofInt(fromY, toY);
        heightAnimator.setDuration(300);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int height = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = pickedSeatGroup.getLayoutParams();
                params.height = height;
                pickedSeatGroup.requestLayout();
            }
        });
        heightAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                pickedSeatGroup.setVisibility(View.VISIBLE);
                // The switcher stays disabled while the animation runs, so a second tap cannot
                // start an opposing animation mid-way.
                switcher.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                switcher.setEnabled(true);
                pickedSeatGroup.setVisibility(seatsCollapsed ? View.GONE : View.VISIBLE);
                ViewGroup.LayoutParams params = pickedSeatGroup.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                pickedSeatGroup.requestLayout();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        heightAnimator.start();
    }

    /**
     * Brings the footer, the switcher, the chip group and the map in line with pickedSeats; each
     * add or remove ends here. With no picks the confirm button is disabled; otherwise the group
     * is shown expanded again.
     */
    private void refreshSummary() {
        if (pickedSeats.isEmpty()) {
            pickedSeatGroup.setVisibility(View.GONE);
            switcher.setVisibility(View.GONE);
            totalPriceText.setText(getString(R.string.pick_seat_limit, seatLimit));
            seatCountText.setText("");
            confirmButton.setEnabled(false);
            confirmButton.setText(R.string.please_pick_seat);
        } else {
            seatsCollapsed = false;
            switcher.setVisibility(View.VISIBLE);
            switcher.setImageResource(R.drawable.switcher_circle_close);
            pickedSeatGroup.setVisibility(View.VISIBLE);

            int totalCount = pickedSeats.size();
            int totalPrice = 0;
            for (Seat seat : pickedSeats) {
                // Example: two seats priced 12000 and 8050 sum to 20050, displayed from 200.5, and
                // the count text shows 2.
                totalPrice += seat.price;
            }
            String totalPriceString = NumberFormatter.formatTwoDecimals(MathUtils.divide(totalPrice, 100.0));
            totalPriceText.setText(Html.fromHtml(getString(R.string.pick_seat_total_price, totalPriceString)));
            seatCountText.setText(getString(R.string.pick_seat_num, totalCount));
            confirmButton.setEnabled(true);
            confirmButton.setText(R.string.seat_ok);
        }

        // Redraws the map so picked cells switch between the picked and pickable images.
        seatAdapter.notifyListener();
    }

    public void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1001 is the request code OrderTask passes to ActivityPayForOrder.
        if (requestCode == 1001) {
            int payWay;
            // The payment result code is mapped to the value sent in the statistics event: 1 to 1,
            // 2 to 4, 3 to 3, anything else to 2.
            switch (resultCode) {
                case 1:
                    payWay = 1;
                    break;
                case 2:
                    payWay = 4;
                    break;
                case 3:
                    payWay = 3;
                    break;
                default:
                    payWay = 2;
                    break;
            }
            StatEvents.reportExhibition(goodsId, 0, refer, referParam,
                    7, Integer.toString(payWay));

            // Any result other than 1 leaves the placed order unpaid, so leaving afterwards asks
            // first and releases it.
            orderPending = resultCode != 1;
            if (resultCode == 1) {
                finishWithResult(RESULT_OK);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With an unpaid order the back key routes to confirmGiveUp instead of the default finish.
        if (orderPending) {
            confirmGiveUp();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.seat_ok:
                // Builds a JSON object with placeid, areaid and a seatids array while summing
                // prices in the same loop; for seats with ids 7 and 9 the array is [7,9]. This
                // string and the sum go to OrderTask.
                if (!pickedSeats.isEmpty()) {
                    int totalPrice = 0;
                    String seatIds = null;
                    try {
                        JSONObject seatInfo = new JSONObject();
                        seatInfo.put("placeid", placeId);
                        seatInfo.put("areaid", areaId);
                        JSONArray ids = new JSONArray();
                        for (Seat seat : pickedSeats) {
                            totalPrice += seat.price;
                            ids.put(seat.id);
                        }
                        seatInfo.put("seatids", ids);

                        seatIds = seatInfo.toString();
                    } catch (JSONException e) {
                        // A JSON failure leaves seatIds null, and the isEmpty check below then
                        // skips placing the order.
                        seatIds = null;
                    }

                    if (!TextUtils.isEmpty(seatIds)) {
                        // A new confirm tap cancels any earlier order task before starting another
                        // one.
                        if (orderTask != null) {
                            orderTask.cancel(true);
                        }

                        orderTask = new OrderTask(pickedSeats.size(), totalPrice, seatIds);
                        orderTask.executeTask(new Void[0]);
                    }
                }
                break;
            case R.id.switcher:
                // Flips the collapsed flag and the switcher icon before animating; the icon shows
                // the action the next tap will take.
                seatsCollapsed = !seatsCollapsed;
                switcher.setImageResource(seatsCollapsed ? R.drawable.switcher_circle_open : R.drawable.switcher_circle_close);
                if (heightAnimator != null) {
                    // Ending a running animation makes its end listener restore WRAP_CONTENT
                    // first, so the height measured below is the full height.
                    heightAnimator.end();
                }

                if (seatsCollapsed) {
                    // collapse
                    expandedHeight = pickedSeatGroup.getHeight();
                    animateSeatArea(expandedHeight, 0);
                } else {
                    // expand
                    animateSeatArea(0, expandedHeight);
                }
                break;
        }
    }

    @Override
    public void onRetry(int errType) {
        loadSeatPlan();
    }

    @Override
    public void onSeatClick(int x, int y) {
        // x is the 0-based row and y the 0-based column. Tapping a picked cell unpicks it; tapping
        // a free seat picks it while under the limit. Cells outside the grid, empty cells and
        // seats whose status is not 0 are ignored.
        if (x >= 0 && x < rowCount && y >= 0 && y < columnCount) {
            Seat pickedSeat = findPickedSeat(x, y);
            if (pickedSeat != null) {
                // 如果选过，直接删除
                removePickedSeat(pickedSeat);
            } else if (seatRows[x] != null) {
                Seat seat = seatRows[x].seats[y];
                if (seat != null && seat.status == 0) {
                    // 没有买
                    if (pickedSeats.size() < seatLimit) {
                        addPickedSeat(seat);
                    } else {
                        showToast(getString(R.string.pick_seat_limit, seatLimit));
                    }
                }
            }
        }
    }

    private void showToast(String toast) {
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
    }

    private void showToastRes(int resId) {
        showToast(getString(resId));
    }

    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.TipsTitle);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.btnOk, null);
        builder.show();
    }

    private void showProgress() {
        // The dialog is created once and reused by later orders, then shown again on each call.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, null,
                    getString(R.string.placing_order), true);
        }
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Same steps as removePickedSeat, but the tapped chip is already known, so no tag lookup is
     * needed.
     */
    private class SeatClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Seat seat = (Seat) view.getTag();
            pickedSeats.remove(seat);
            pickedSeatGroup.removeView(view);
            recycledViews.add(view);
            refreshSummary();
        }
    }

    /**
     * Loads the area's seat plan in the background; the status box shows loading meanwhile, a null
     * plan or a non-zero code shows the retry error, and only a code 0 plan reaches applySeatPlan.
     */
    private class SeatPlanTask extends BaseAsyncTask<Void, Void, SeatMap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (statusBox != null) {
                statusBox.showDefaultLoading();
            }
        }

        @Override
        protected SeatMap doInBackground(Void... voids) {
            ApiClient client = new ApiClient();
            return client.getPlaceArea(areaId);
        }

        @Override
        protected void onPostExecute(SeatMap seatPlan) {
            super.onPostExecute(seatPlan);
            if (statusBox != null) {
                statusBox.hide();
            }

            if (seatPlan == null || seatPlan.code != 0) {
                if (statusBox != null) {
                    statusBox.showErrorRes(R.string.requestRetryTips, R.string.btnRetry, 0);
                }
            } else {
                applySeatPlan(seatPlan);
            }
        }
    }

    /**
     * Places an order for the picked seats and routes each reply code to the next step: code 0
     * opens payment, known error codes show their own messages, and other codes show the server
     * message or a code-tagged failure text.
     */
    private class OrderTask extends BaseAsyncTask<Void, Void, PayWayResult> {
        /**
         * User id and token are taken when the task is built, on the thread that constructs it,
         * before the background request starts.
         */
        private int userId = UserSession.getInstance().getUserInfo().getUserId();
        private String token = UserSession.getInstance().getUserInfo().getToken();
        private int count;
        private int amount;
        private String orderJson;

        public OrderTask(int count, int amount, String orderJson) {
            this.count = count;
            this.amount = amount;
            this.orderJson = orderJson;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress();
        }

        @Override
        protected PayWayResult doInBackground(Void... params) {
            ApiClient apiClient = new ApiClient();
            return apiClient.placeOrder(userId, goodsId, token, count, amount, amount, orderJson,
                    "", "", "", 0);
        }

        @Override
        protected void onPostExecute(PayWayResult result) {
            super.onPostExecute(result);

            hideProgress();
            if (result != null) {
                switch (result.code) {
                    case 0:
                        // The order id is saved so confirmGiveUp can release this order if the
                        // user later abandons payment.
                        orderId = result.orderId;
                        String payTitle = getString(R.string.comicShowTicketName, goodsName);
                        // Example: goodsId 12 and order id 345 give the payment data string
                        // "12,345".
                        String payData = goodsId + "," + result.orderId;
                        ActivityPayForOrder.startWithOverTime(ActivityPickAreaSeat.this,
                                1001, result.orderId, amount,
                                payTitle, payTitle, "ORDER", payData, result.display,
                                result.payWays, result.timeout);
                        break;
                    case 201:
                        // 票已经售完
                        showToastRes(R.string.buyTicketGoodsNotEnough);
                        break;
                    case 203: // 商品不存在
                        showToastRes(R.string.buyTicketGoodsRemoved);
                        break;
                    case 204:// 价格错误
                        showToastRes(R.string.buyTicketGoodsPriceError);
                        break;
                    default:
                        if (TextUtils.isEmpty(result.message)) {
                            showToast(getString(R.string.buyTicketFailed, result.code));
                        } else {
                            showAlert(result.message);
                        }
                        break;
                }
                // Every failed reply is reported as event 6 with its code; a null reply is
                // reported below with -1.
                if (result.code != 0) {
                    StatEvents.reportExhibition(goodsId, 0, refer,
                            referParam, 6, Integer.toString(result.code));
                }
            } else {
                showToast(getString(R.string.buyTicketFailed, -1));
                StatEvents.reportExhibition(goodsId, 0, refer,
                        referParam, 6, Integer.toString(-1));
            }
            // The login-expiry handler gets the reply in every case, including null and success.
            LoginExpiredHandler.handleErrorResult(ActivityPickAreaSeat.this, result);
        }
    }

    /**
     * Answers SeatChooseView's per-cell questions from seatRows and pickedSeats, so the map always
     * mirrors the current picks once notifyListener is called.
     */
    private class SeatAdapter extends SeatProviderBase {
        @Override
        public int getColumnCount() {
            return rowCount;
        }

        @Override
        public int getSeatStatus(int x, int y) {
            // 2 is returned for any cell outside the grid, an empty cell, or a seat status other
            // than 0, 2 or 3. A picked seat gives 4 whatever its server status, server status 0
            // gives 1, and 2 or 3 give 3.
            int seatStatus = 2;
            if (x >= 0 && x < rowCount && y >= 0 && y < columnCount) {
                Seat pickedSeat = findPickedSeat(x, y);
                if (pickedSeat != null) {
                    // 已选择
                    seatStatus = 4;
                } else if (seatRows[x] != null) {
                    Seat seat = seatRows[x].seats[y];
                    if (seat != null) {
                        switch (seat.status) {
                            case 0:
                                // 没有买
                                seatStatus = 1;
                                break;
                            case 2:
                            case 3:
                                seatStatus = 3;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            return seatStatus;
        }

        @Override
        public Bitmap getSeatImage(int status) {
            // Statuses 1, 3 and 4 map to the pickable, sold and picked bitmaps; any other status,
            // including the 2 from getSeatStatus, gets null.
            Bitmap seatImage;
            switch (status) {
                case 1:
                    seatImage = pickableBitmap;
                    break;
                case 3:
                    seatImage = soldBitmap;
                    break;
                case 4:
                    seatImage = pickedBitmap;
                    break;
                default:
                    seatImage = null;
                    break;
            }
            return seatImage;
        }

        @Override
        public int getRowCount() {
            return columnCount;
        }

        @Override
        public String getRowLabel(int row) {
            // An out-of-range row or a row without any seat gets an empty label.
            return row >= 0 && row < rowCount && seatRows[row] != null ? seatRows[row].name : "";
        }
    }
}
