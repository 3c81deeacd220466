/*
 * Shows the seating areas of a venue for one goods item and hands the chosen area to the seat
 * picker. onCreate reads the ids from the launching Intent and starts a LoadAreaTask, which
 * fetches a PlaceMap through ApiClient. On success, bindPlaceInfo adds one radio button per area
 * and sizes and loads the overview image; on failure the status box offers a retry that calls
 * loadData again. Tapping an area opens ActivityPickAreaSeat with request code 1001, and an OK
 * result from it closes this screen with OK for its own caller.
 */
package cn.elvetro.manga.md.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;

import cn.elvetro.common.widget.FlowRadioGroup;
import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.md.model.seat.Area;
import cn.elvetro.manga.md.model.seat.PlaceMap;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

public class ActivityPickPlaceArea extends BukaTranslucentActivity implements ViewDownloadStatusBox.RetryListener {
    /**
     * Read from the "cls_id" and "gid" extras, defaulting to 0, and both passed to getPlaceDetail.
     */
    private int clsId;
    private int goodsId;
    private String goodsName;
    /**
     * Set from place.placeId once the place loads and forwarded to the seat screen; it stays 0
     * until then.
     */
    private int areaType;
    private int keyRefer;
    private String keyReferParam;

    private FlowRadioGroup areaRadioGroup;
    private SimpleDraweeView overviewImage;
    private ViewDownloadStatusBox statusBox;

    private LoadAreaTask loadTask;

    /**
     * Start as dp values and are overwritten with pixel values in onCreate, so after onCreate they
     * already hold pixels and must not be converted again.
     */
    private int spacingSmall = 15;
    private int spacingMedium = 10;
    private int spacingLarge = 30;

    /**
     * One listener is shared by every area button; it tells the areas apart only by each view's
     * tag.
     */
    private SeatClickListener seatClickListener = new SeatClickListener();

    private class SeatClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The tag is the boxed area.id set in createAreaButton. Request code 1001 must match
            // the case handled in onActivityResult.
            int areaId = (int) v.getTag();
            ActivityPickAreaSeat.start(ActivityPickPlaceArea.this,
                    goodsId,
                    goodsName, areaType, areaId, keyRefer, keyReferParam,
                    1001);
        }
    }

    /**
     * Passing the group as parent with attachToRoot false lets the layout params from
     * item_place_area apply while the caller adds the view.
     */
    private RadioButton createAreaButton(Area area) {
        RadioButton btn = (RadioButton) getLayoutInflater().inflate(R.layout.item_place_area,
                areaRadioGroup, false);
        btn.setText(area.name);
        btn.setTag(area.id);
        btn.setOnClickListener(seatClickListener);
        return btn;
    }

    /**
     * The extra keys written here must match those read in onCreate; the caller gets this screen's
     * result under requestCode.
     */
    public static void start(Activity activity, int clsId, int goodsId, String goodsName, int keyRefer, String keyReferParam, int requestCode) {
        Intent intent = new Intent(activity, ActivityPickPlaceArea.class);
        intent.putExtra("cls_id", clsId);
        intent.putExtra("gid", goodsId);
        intent.putExtra("goods_name", goodsName);
        intent.putExtra("key_refer", keyRefer);
        intent.putExtra("key_refer_param", keyReferParam);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Buttons are appended to the group's existing children and the group is not cleared first. A
     * null areas list leaves the group empty.
     */
    private void bindPlaceInfo(PlaceMap place) {
        areaType = place.placeId;
        if (place.areas != null) {
            for (Area area : place.areas) {
                areaRadioGroup.addView(createAreaButton(area));
            }
        }

        // Width over height, e.g. 800 by 600 gives 1.333. A zero height keeps 1.0 instead of
        // producing an infinite or NaN ratio.
        float aspectRatio = 1.0f;
        if (place.height != 0) {
            aspectRatio = 1.0f * place.width / place.height;
        }
        overviewImage.setAspectRatio(aspectRatio);
        // With a null or empty URL the image view is sized but no image is requested.
        if (!TextUtils.isEmpty(place.picUrl)) {
            overviewImage.setImageURI(Uri.parse(place.picUrl));
        }
    }

    /**
     * Cancels any earlier load so that only the newest task is kept in loadTask.
     */
    private void loadData() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new LoadAreaTask();
        loadTask.executeTask(new Void[0]);
    }

    // ViewDownloadStatusBox.RetryListener
    @Override
    public void onRetry(int style) {
        loadData();
    }
    // ViewDownloadStatusBox.RetryListener

    public void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the seat picker's request 1001 is handled. Any result other than RESULT_OK leaves
        // this screen open so another area can be chosen.
        switch (requestCode) {
            case 1001:
                if (resultCode == RESULT_OK) {
                    finishWithResult(resultCode);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pick_place_area);

        // Missing extras give 0 for ids and null for strings.
        clsId = getIntent().getIntExtra("cls_id", 0);
        goodsId = getIntent().getIntExtra("gid", 0);
        goodsName = getIntent().getStringExtra("goods_name");
        keyRefer = getIntent().getIntExtra("key_refer", 0);
        keyReferParam = getIntent().getStringExtra("key_refer_param");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        areaRadioGroup = (FlowRadioGroup) findViewById(R.id.area_rg);
        overviewImage = (SimpleDraweeView) findViewById(R.id.overview);
        statusBox = (ViewDownloadStatusBox) findViewById(R.id.downloadStatusBox);
        statusBox.reset();
        statusBox.setIDownloadStatusBoxBtn(this);

        // Converts the dp defaults above to pixels for this display.
        spacingSmall = DisplayUtil.dipToPx(spacingSmall, this);
        spacingMedium = DisplayUtil.dipToPx(spacingMedium, this);
        spacingLarge = DisplayUtil.dipToPx(spacingLarge, this);

        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with StatReporter.onActivityStarted in onResume.
        StatReporter.onActivityStopped(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        StatReporter.onActivityStarted(this);
    }

    /**
     * doInBackground delegates to fetchArea, onPreExecute shows the loading state, and
     * onPostExecute casts the result to PlaceMap for handleResult.
     */
    private class LoadAreaTask extends BaseAsyncTask {
        protected PlaceMap fetchArea(Void... params) {
            ApiClient client = new ApiClient();
            return client.getPlaceDetail(ActivityPickPlaceArea.this.goodsId, ActivityPickPlaceArea.this.clsId);
        }

        protected void handleResult(PlaceMap place) {
            super.onPostExecute(place);

            if (statusBox != null) {
                statusBox.hide();
            }

            // Success needs a non-null place with code 0. Anything else shows an error whose retry
            // button reaches onRetry and so loadData.
            if (place != null && place.code == 0) {
                bindPlaceInfo(place);
            } else {
                if (statusBox != null) {
                    statusBox.showErrorRes(R.string.requestRetryTips, R.string.btnRetry, 0);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchArea((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((PlaceMap) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (statusBox != null) {
                statusBox.showDefaultLoading();
            }
        }
    }
}
