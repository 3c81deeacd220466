/*
 * Shows three text fields of the given ComicDetail in a dialog: intro in the location line,
 * category in the subway line and url in the bus line. onCreate finds the views before filling
 * them. The ComicDetail passed to the constructor must be non-null, because onCreate reads its
 * fields directly.
 */
package cn.elvetro.manga.md.dialog;

import cn.elvetro.manga.ui.NoFrameDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import cn.elvetro.manga.logic.ComicDetail;
import cn.elvetro.wbk.ui.R;

public class TrafficDialog extends NoFrameDialog {
    private TextView locationTv;
    private TextView subwayTv;
    private TextView busTv;
    private ComicDetail traffic;

    public TrafficDialog(Context context, ComicDetail traffic) {
        super(context);
        this.traffic=traffic;
    }

    private void fillTraffic() {
        setTextIfNotEmpty(locationTv,traffic.intro);
        setTextIfNotEmpty(subwayTv,traffic.category);
        setTextIfNotEmpty(busTv,traffic.url);
    }

    private void setTextIfNotEmpty(TextView tv,String text){
        // A null or empty value leaves the layout's default text instead of blanking the line.
        if(!TextUtils.isEmpty(text)){
            tv.setText(text);
        }
    }

    private void findViews() {
        locationTv=(TextView)findViewById(R.id.tv_location);
        subwayTv=(TextView)findViewById(R.id.tv_subway);
        busTv=(TextView)findViewById(R.id.tv_bus);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_comic_show_traffic);
        findViews();
        fillTraffic();
    }
}
