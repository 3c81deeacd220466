/*
 * Loads the user's coupons in a background task with the user id and token, choosing the goods
 * call or the manga call by cls, and shows them in a two-line list where the coupon matching
 * "selected_id" is marked as activated. The status box shows loading, an error with a retry
 * button, or an empty message, and retry reruns the same load. The list and the adapter share the
 * coupons collection, which is refilled only after a successful response.
 */
package cn.elvetro.manga.md.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.SessionUser;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.model.coupon.Coupon;
import cn.elvetro.manga.md.model.coupon.CouponListResponse;
import cn.elvetro.manga.md.model.order.CouponSelectedEvent;
import cn.elvetro.manga.ui.BukaBaseSupportFragment;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.wbk.ui.R;

/**
 * The user's coupons, as ActivityUserCoupons opens them with its args: "type" (1 usable, 2
 * history), "cls" (1 manga coupons, 2 goods coupons), "mid" for manga, "cls_id", "goods_id" and
 * "extra_type" for goods. In "select_mode" a tap posts a CouponSelectedEvent (type = cls) and
 * closes the screen.
 */
public class FragmentUserCoupons extends BukaBaseSupportFragment implements ViewDownloadStatusBox.RetryListener {
    public static final String TAG = FragmentUserCoupons.class.getSimpleName();

    private Bundle args;
    private ListView listView;
    private ViewDownloadStatusBox statusBox;
    /**
     * The adapter holds this very list, so it must be changed in place and never replaced, or the
     * adapter would keep showing the old one.
     */
    private final List<Coupon> coupons = new ArrayList<Coupon>();
    private ArrayAdapter<Coupon> adapter;

    public static FragmentUserCoupons newInstance(Context context, Bundle args) {
        FragmentUserCoupons fragment = new FragmentUserCoupons();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_coupons, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Missing arguments become an empty bundle, so every getInt below reads 0 and getBoolean
        // reads false; with cls 0 the manga call is made.
        args = getArguments() == null ? new Bundle() : getArguments();
        listView = (ListView) view.findViewById(R.id.list_view);
        statusBox = (ViewDownloadStatusBox) view.findViewById(R.id.status_box);
        statusBox.setIDownloadStatusBoxBtn(this);
        adapter = new ArrayAdapter<Coupon>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, coupons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base view fills text1 from the coupon's toString, and that text is
                // overwritten right after with the title.
                View v = super.getView(position, convertView, parent);
                Coupon coupon = getItem(position);
                ((TextView) v.findViewById(android.R.id.text1)).setText(coupon.title);
                ((TextView) v.findViewById(android.R.id.text2)).setText(getString(R.string.coupon_valid_time,
                        coupon.startTime, coupon.endTime));
                // The default of -1 leaves every coupon unmarked when no selected_id was passed.
                boolean selected = coupon.couponId == args.getInt("selected_id", -1);
                v.setActivated(selected);
                return v;
            }
        };
        listView.setAdapter(adapter);
        if (args.getBoolean("select_mode")) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Coupon coupon = coupons.get(position);
                    // cls goes first as the event's type, and mid, goods_id and cls_id come along
                    // unchanged, each 0 where absent.
                    EventBus.getDefault().post(new CouponSelectedEvent(args.getInt("cls"), args.getInt("mid"),
                            args.getInt("goods_id"), args.getInt("cls_id"), coupon));
                    getActivity().finish();
                }
            });
        }
        load();
    }

    private void load() {
        new CouponTask().executeTask(new Void[0]);
    }

    @Override
    public void onRetry(int index) {
        // The index is ignored; a retry always repeats the full load.
        load();
    }

    private class CouponTask extends BaseAsyncTask<Void, Void, CouponListResponse> {
        @Override
        protected void onPreExecute() {
            statusBox.showDefaultLoading();
        }

        @Override
        protected CouponListResponse doInBackground(Void... params) {
            SessionUser user = UserSession.getInstance().getUserInfo();
            ApiClient api = new ApiClient();
            // cls 2 asks for goods coupons; any other value, 0 included, asks for manga coupons
            // with mid.
            if (args.getInt("cls") == 2) {
                return api.getGoodsCoupons(user.getUserId(), user.getToken(), args.getInt("type"),
                        args.getInt("cls_id"), args.getInt("goods_id"), args.getInt("extra_type"));
            }
            return api.getMangaCoupons(user.getUserId(), user.getToken(), args.getInt("type"), args.getInt("mid"));
        }

        @Override
        protected void onPostExecute(CouponListResponse result) {
            // The fragment may have been detached while the request ran, and then no view is
            // touched.
            if (getActivity() == null) {
                return;
            }
            // A null result or any non-zero code counts as a failure and leaves the previous list
            // as it was.
            if (result == null || result.code != 0) {
                statusBox.showErrorRes(R.string.listLoadErrText, R.string.listReBtnText, 0);
                return;
            }
            coupons.clear();
            // A successful response with no coupon array leaves the list empty and leads to the
            // empty message.
            if (result.coupons != null) {
                coupons.addAll(Arrays.asList(result.coupons));
            }
            adapter.notifyDataSetChanged();
            if (coupons.isEmpty()) {
                statusBox.showEmpty(getString(R.string.no_available_coupon));
            } else {
                statusBox.hide();
            }
        }
    }
}
