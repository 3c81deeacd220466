/*
 * Fills a profile header from a UserProfile and reports one colour for the page. The constructor
 * inflates the layout into this view and caches its children. setDataSource stores the profile
 * and, when it is non-null, binds the avatar, counts, gender, name, intro, banner, verification
 * and VIP fields. The banner either is loaded to pick a Palette vibrant colour or falls back to a
 * default colour, and both reach the ColorListener through post so the call runs on the UI thread.
 * setBtState styles the action button apart from the profile, and the remaining setters attach
 * click handlers.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.manga.md.image.FrescoLoader;
import cn.elvetro.manga.md.model.UserProfile;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Header for a user profile page. A UserProfile passed to setDataSource fills it, and a
 * ColorListener receives a colour derived from the background.
 */
public class UserCenterTitleView extends RelativeLayout {
    /**
     * Called once per bind with either the banner's vibrant colour or the default background
     * colour; a failed banner load delivers nothing.
     */
    public interface ColorListener {
        void onColor(int color);
    }

    /**
     * setBtState gives Edit styling to every value other than Not_Focus and Had_Focus.
     */
    public enum ButtonState {
        Not_Focus,
        Had_Focus,
        Edit
    }

    private Context context;

    /**
     * Set by setDataSource; bindData reads it and assumes it is non-null.
     */
    private UserProfile userInfo;
    private SimpleDraweeView bgImage;
    private SimpleDraweeView userPhoto;
    private ImageView vipIcon;
    private View followView;
    private View fansView;
    private TextView collectionText;
    private TextView fansText;
    private TextView verifiedText;
    private TextView userNameText;
    private TextView summaryText;
    private Button titleButton;
    private TextView titleText;
    private ImageView genderIcon;

    private ColorListener listener;

    /**
     * Stays null until setBtState is first called, so getBtState may return null.
     */
    private ButtonState btState;

    public UserCenterTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // Attaching to this view (true) lets the findViewById lookups below find the inflated
        // children; they all depend on this layout.
        LayoutInflater.from(context).inflate(
                R.layout.view_user_detail_title, this, true);

        bgImage = (SimpleDraweeView) findViewById(R.id.user_detail_title_bg_sdv);
        userPhoto = (SimpleDraweeView) findViewById(R.id.user_detail_title_user_photo_sdv);
        vipIcon = (ImageView) findViewById(R.id.user_detail_title_vip);
        followView = findViewById(R.id.user_detail_title_follow_v);
        fansView = findViewById(R.id.user_detail_title_fans_v);
        collectionText = (TextView) findViewById(R.id.user_detail_title_collection_tv);
        fansText = (TextView) findViewById(R.id.user_detail_title_fans_tv);
        verifiedText = (TextView) findViewById(R.id.user_center_title_v_tv);
        userNameText = (TextView) findViewById(R.id.user_detail_title_user_name_tv);
        summaryText = (TextView) findViewById(R.id.user_detail_title_summary_tv);
        titleButton = (Button) findViewById(R.id.user_detail_Title_bt);
        titleText = (TextView) findViewById(R.id.title);
        genderIcon = (ImageView) findViewById(R.id.user_gender);
    }

    /**
     * Returns 0 until the background image has been measured, so call it after layout.
     */
    public int getBgHeight(){
        return bgImage.getMeasuredHeight();
    }

    public ButtonState getBtState() {
        return btState;
    }

    /**
     * Always makes the button visible, then picks background, text colour and label, so the stored
     * state and the look change together.
     */
    public void setBtState(ButtonState btState) {
        Drawable d;
        Resources resources = context.getResources();
        titleButton.setVisibility(View.VISIBLE);
        this.btState = btState;
        if (btState == ButtonState.Not_Focus) {
            d = resources.getDrawable(R.drawable.bg_user_detail_not_focus);
            titleButton.setTextColor(Color.WHITE);
            titleButton.setText(resources.getString(R.string.user_center_title_focus_bt));
        } else if(btState == ButtonState.Had_Focus) {
            d = resources.getDrawable(R.drawable.bg_user_detail_had_focus);
            titleButton.setTextColor(resources
                    .getColor(R.color.text_title_light));
            titleButton.setText(resources.getString(R.string.user_center_title_had_focus_bt));
        } else {
            // Reached for Edit and for any other value, including null.
            d = resources.getDrawable(R.drawable.bg_user_detail_edit);
            titleButton.setTextColor(resources
                    .getColor(R.color.item_selected));
            titleButton.setText(resources.getString(R.string.user_center_title_edit));
        }
        titleButton.setBackgroundDrawable(d);
    }

    /**
     * Must run only with userInfo non-null; setDataSource is the only caller and checks this.
     */
    private void bindData() {
        FrescoLoader.display(userPhoto, userInfo.head);

        // collectionText shows the following count and fansText the followers count.
        collectionText.setText(String.valueOf(userInfo.following));
        fansText.setText(String.valueOf(userInfo.followers));

        // Gender 2 shows the female icon and 1 the male icon; any other value, such as 0, hides
        // the icon.
        if(userInfo.gender ==2 || userInfo.gender ==1) {
            int gender = userInfo.gender==2?R.drawable.gender_female:R.drawable.gender_male;
            genderIcon.setImageResource(gender);
            genderIcon.setVisibility(View.VISIBLE);
        } else{
            genderIcon.setVisibility(View.GONE);
        }
        userNameText.setText(userInfo.name);
        // An empty or null intro hides the summary line instead of showing blank space.
        if (TextUtils.isEmpty(userInfo.intro)) {
            summaryText.setVisibility(View.GONE);
        } else {
            summaryText.setVisibility(View.VISIBLE);
            summaryText.setText(userInfo.intro);
        }

        // A null banner gives a null Uri to the view; a non-empty banner is also fetched as a
        // bitmap below to derive the colour.
        Uri uri = userInfo.banner == null ? null : Uri.parse(userInfo.banner);
        bgImage.setImageURI(uri);
        if (!TextUtils.isEmpty(userInfo.banner)) {
            loadBackground(userInfo.banner);
        } else if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onColor(getResources().getColor(R.color.user_center_default_bg));
                }
            });
        }

        if (userInfo.verified) {
            verifiedText.setVisibility(View.VISIBLE);
            verifiedText.setText(userInfo.verifyText);
        } else {
            verifiedText.setVisibility(View.GONE);
        }

        // Only vipStatus 1 shows the VIP icon.
        vipIcon.setVisibility(userInfo.vipStatus == 1 ? View.VISIBLE : View.GONE);
        // The numeric vipActor value is shown as text in the title.
        titleText.setText(String.valueOf(userInfo.vipActor));

    }

    /**
     * Loads the banner as a bitmap only to compute a colour; the image on screen comes from
     * setImageURI in bindData.
     */
    private void loadBackground(String url) {
        // onFailure does nothing, so the listener gets no colour for this bind.
        FrescoLoader.load(url, new FrescoLoader.ImageLoadCallback() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onSuccess(Bitmap bitmap) {
                // Derive a colour from the loaded background, falling back to primary_1
                final int color = android.support.v7.graphics.Palette.from(bitmap).generate()
                        .getVibrantColor(getResources().getColor(R.color.primary_1));
                // The listener is read when the load finishes, so one set after setDataSource
                // still gets the colour; post moves the call onto the UI thread.
                if (listener != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onColor(color);
                        }
                    });
                }
            }
        });
    }

    /**
     * Passing null stores null but leaves the views as they were.
     */
    public void setDataSource(UserProfile userInfo) {
        this.userInfo = userInfo;
        if (this.userInfo != null)
            bindData();
    }

    public void setFansListener(View.OnClickListener listener) {
        fansView.setOnClickListener(listener);
    }

    public void setFollowedListener(View.OnClickListener listener) {
        followView.setOnClickListener(listener);
    }

    /**
     * Set it before setDataSource to get the default colour, which is only posted if a listener
     * exists at bind time.
     */
    public void setListener(ColorListener listener) {
        this.listener = listener;
    }

    public void setTitleBtClickListener(View.OnClickListener listener) {
        titleButton.setOnClickListener(listener);
    }
}
