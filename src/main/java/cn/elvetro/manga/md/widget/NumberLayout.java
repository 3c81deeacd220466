/*
 * Shows a counter with a minus button, the number and a plus button. init inflates layout_number
 * into this view, binds the three children and draws the first state through updateButtons. Each
 * click steps the count by one, calls updateButtons and then reports the new value to the listener
 * if one is set. updateButtons writes the number and turns a button off once the count reaches min
 * or max. setMin and setMax also redraw, but setDefault only stores its value.
 */
package cn.elvetro.manga.md.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.elvetro.wbk.ui.R;

public class NumberLayout extends FrameLayout{
    public interface OnNumberChangedListener {
        void onNumberChanged(int number);
    }

    @BindView(R.id.num)
    TextView numTv;

    @BindView(R.id.sub)
    ImageView subView;

    @BindView(R.id.add)
    ImageView addView;

    /**
     * The count and min both start at 1, so a fresh view shows 1 with the minus button disabled.
     */
    private int number = 1;
    private int max = Integer.MAX_VALUE;
    private int min = 1;

    private OnNumberChangedListener listener;

    public NumberLayout(Context context) {
        super(context);
        init(context);
    }

    public NumberLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NumberLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public NumberLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this view as the root attaches the layout's children here, which has to
        // happen before ButterKnife.bind can find R.id.num, R.id.sub and R.id.add.
        inflater.inflate(R.layout.layout_number, this);

        ButterKnife.bind(this);

        updateButtons();
    }

    private void updateButtons(){
        numTv.setText(String.valueOf(number));
        // For example, with min 1, max 5 and number 5, minus stays enabled and plus is disabled.
        // setClickable(false) is what blocks further taps; the image only shows the state.
        if(number > min){
            subView.setClickable(true);
            subView.setImageResource(R.drawable.sub_number);
        } else {
            subView.setClickable(false);
            subView.setImageResource(R.drawable.sub_number_disable);
        }

        if(number < max){
            addView.setClickable(true);
            addView.setImageResource(R.drawable.add_number);
        } else {
            addView.setClickable(false);
            addView.setImageResource(R.drawable.add_number_disable);
        }
    }

    private void notifyListener(){
        if(listener != null){
            listener.onNumberChanged(number);
        }
    }

    /**
     * Only stores the value. The text and buttons show it after the next setMax, setMin or click.
     */
    public void setDefault(int value){
        number = value;
    }

    public void setMax(int value){
        max = value;
        // A count above the new max falls back to min, not to max: with min 1, setMax(3) while
        // number is 7 gives number 1.
        if(number > max){
            number = min;
        }
        updateButtons();
    }

    public void setMin(int value){
        min = value;
        // Raises a count that is below the new min up to the new min.
        if(number < min){
            number = min;
        }
        updateButtons();
    }

    public int getNumber(){
        return number;
    }

    public void setOnNumberChangedListener(OnNumberChangedListener callback){
        listener = callback;
    }

    @OnClick(R.id.sub)
    void onClickSub(View view){
        // No bound check here: staying at or above min depends on updateButtons having made the
        // minus button unclickable at min.
        --number;
        updateButtons();

        notifyListener();
    }

    @OnClick(R.id.add)
    void onClickAdd(View view){
        ++number;
        updateButtons();

        notifyListener();
    }
}
