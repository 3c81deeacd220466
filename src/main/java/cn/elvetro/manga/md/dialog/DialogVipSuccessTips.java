/*
 * Shows the VIP success notice with a reformatted availability date and an underlined link that
 * opens a web page. bindData may be called before or after onCreate. Both paths call
 * updateAvailableDate, which does nothing until the TextView is bound and the date is non-empty,
 * so whichever call runs last fills in the text.
 */
package cn.elvetro.manga.md.dialog;

import cn.elvetro.manga.ui.NoFrameDialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.elvetro.manga.ui.ActivityWebView;
import cn.elvetro.wbk.ui.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DialogVipSuccessTips extends NoFrameDialog {

    private String availableDate;
    private String moreUrl;

    @BindView(R.id.available_date)
    TextView availableDateTv;
    @BindView(R.id.more_link)
    TextView moreLinkTv;

    public DialogVipSuccessTips(Context context) {
        super(context);
    }

    private void updateAvailableDate() {
        // Before onCreate has run, the bound field is still null, so an early bindData only stores
        // the values. An empty date leaves the layout's text unchanged.
        if (availableDateTv != null && !TextUtils.isEmpty(availableDate)) {
            try {
                // Input in yyyy-MM-dd form is parsed and shown as year/month/day with slashes.
                // With three y letters, SimpleDateFormat still prints the full four-digit year.
                SimpleDateFormat rc = new SimpleDateFormat("yyyy-MM-dd");
                Date date = rc.parse(availableDate);
                SimpleDateFormat newFt = new SimpleDateFormat("yyy/MM/dd");
                availableDateTv.setText(getContext().getString(R.string.vip_available_date, newFt.format(date)));
            } catch (ParseException e) {
            }
        }
    }

    public void bindData(String availableDate, String moreUrl) {
        this.availableDate = availableDate;
        this.moreUrl = moreUrl;
        updateAvailableDate();
    }

    @OnClick(R.id.more_link)
    void onClickMoreLink() {
        // Opens whatever moreUrl bindData last stored, with a fixed string resource as the page
        // title.
        ActivityWebView.start(getContext(), moreUrl, getContext().getString(R.string.vip_power_success_more));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_vip_success_tips);
        // Binding has to come before the next line, which dereferences moreLinkTv.
        ButterKnife.bind(this);
        // The underline flag is ORed into the existing paint flags, so the flags already set on
        // the paint stay in place.
        moreLinkTv.getPaint().setFlags(moreLinkTv.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        updateAvailableDate();
    }
}
