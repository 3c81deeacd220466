/*
 * Renders one post as a list card: a title with an optional sticky marker, a summary, like and
 * view counts, the author's avatar and name, and either one side picture or a row of three.
 * setDataSource binds a PostEntry and shows thumbnails only if Fresco already holds them in its
 * bitmap memory cache. It also tags each picture view with whether an image was set. loadPictures
 * later reads those tags to load the thumbnails still empty. The caller supplies the like icon's
 * click listener, and updateLikeState redraws the icon and recomputes the shown count. Taps
 * elsewhere on the card and on the avatar go to the presenter created on each bind.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvetro.manga.md.model.PostEntry;
import cn.elvetro.manga.md.model.PostSummary;
import cn.elvetro.manga.md.widget.presenter.ArticlePresenter;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.TextMeasure;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

public class ArticleItemView extends LinearLayout{
    /**
     * The bound entry. setLikeNum writes the like count and state back into it, so setDataSource
     * must run before any like update.
     */
    private PostEntry postData;
    /**
     * Like count as loaded from the post. updateLikeState derives the shown count from this value,
     * not from the last count shown.
     */
    private int likeCount;
    /**
     * Whether the post was liked when it was bound; updateLikeState uses this as the baseline for
     * its arithmetic.
     */
    private boolean wasLiked;
    /**
     * Current like state shown by the icon, which setLikeNum copies into the post.
     */
    private boolean liked=false;
    /**
     * The list position and source tag are only handed on to each new ArticlePresenter.
     */
    private int listPosition;
    private String sourceTag;
    private TextView titleView;
    private TextView contentView;
    private TextView likeNumView;
    private ImageView likeIcon;
    private TextView scanNumView;
    private SimpleDraweeView rightPicView;
    private View picLayout;
    private SimpleDraweeView firstPicView;
    private SimpleDraweeView secondPicView;
    private SimpleDraweeView thirdPicView;
    private TextView picNumView;
    private View picNumLayout;
    private SimpleDraweeView avatarView;
    private TextView userNameView;
    /**
     * Receives card and avatar taps. It is replaced by a new ArticlePresenter on every
     * setDataSource, and taps before the first bind do nothing.
     */
    private ArticleActionListener presenter;

    /**
     * This paint and textWidth are used only to estimate the title's line count, which decides
     * whether the summary is shown.
     */
    private Paint textPaint;
    private int textWidth;

    public interface ArticleActionListener {
        void onContentClick();
        void onAvatarClick();
    }


    public ArticleItemView(Context context, AttributeSet attrs, int _listPosition, String _sourceTag) {
        super(context, attrs);
        // Inflates with attachToRoot true, so the layout's views become children of this
        // LinearLayout and findViewById below can reach them.
        LayoutInflater.from(context).inflate(R.layout.item_find_article, this, true);
        // In the layout editor preview, none of the views, listeners or measuring state are set
        // up.
        if (!isInEditMode()) {
            titleView=(TextView)findViewById(R.id.title);
            contentView=(TextView)findViewById(R.id.content);
            likeIcon=(ImageView)findViewById(R.id.like_icon);
            likeNumView=(TextView)findViewById(R.id.like_num);
            scanNumView=(TextView)findViewById(R.id.scan_num);
            rightPicView=(SimpleDraweeView)findViewById(R.id.right_pic);
            picLayout=findViewById(R.id.pic_layout);
            firstPicView=(SimpleDraweeView)findViewById(R.id.first_pic);
            secondPicView=(SimpleDraweeView)findViewById(R.id.second_pic);
            thirdPicView=(SimpleDraweeView)findViewById(R.id.third_pic);
            picNumView=(TextView)findViewById(R.id.pic_num);
            picNumLayout=findViewById(R.id.pic_num_layout);
            avatarView=(SimpleDraweeView)findViewById(R.id.avatar);
            userNameView=(TextView)findViewById(R.id.user_name);

            listPosition = _listPosition;
            sourceTag = _sourceTag;

            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if( presenter != null ) {
                        presenter.onContentClick();
                    }
                }
            });

            avatarView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if( presenter != null ) {
                        presenter.onAvatarClick();
                    }
                }
            });

            int screenWidth = this.getResources().getDisplayMetrics().widthPixels;

            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(DisplayUtil.spToPx(16, this.getContext()));
            // The measuring width is two thirds of the screen after 40dp of margins. For example,
            // on a 1080-pixel screen where 40dp is 120px, it is (1080 - 120) * 2 / 3 = 640 pixels.
            textWidth = (screenWidth - DisplayUtil.dipToPx(40, this.getContext())) * 2 / 3;
        }
    }

    /**
     * Show the image only if it is already in the bitmap memory cache
     */
    private void loadCachedImage(SimpleDraweeView imageView, String strImgUrl) {
        // The Boolean tag records whether a URI was set; loadImageOnce needs it present and false
        // to load the image later.
        if (TextUtils.isEmpty(strImgUrl)) {
            imageView.setImageURI((String) null);
            imageView.setTag(false);
            return;
        }

        Uri uri = Uri.parse(strImgUrl);
        // On a cache miss the view is cleared and tagged false, so a later loadPictures call
        // fetches the image from the network or disk.
        if(Fresco.getImagePipeline().isInBitmapMemoryCache(uri)) {
            imageView.setImageURI(uri);
            imageView.setTag(true);
        } else {
            imageView.setImageURI((String) null);
            imageView.setTag(false);
        }

    }

    /**
     * Sets the URI only while the tag says nothing is shown yet, so repeated loadPictures calls
     * don't restart loads. The tag must already hold a Boolean, as loadCachedImage leaves it.
     */
    private void loadImageOnce(SimpleDraweeView imageView, String strImgUrl) {
        if (TextUtils.isEmpty(strImgUrl)) {
            imageView.setImageURI((String) null);
            imageView.setTag(false);
            return;
        }

        if( (Boolean) imageView.getTag() == false ) {
            Uri uri = Uri.parse(strImgUrl);
            imageView.setImageURI(uri);
            imageView.setTag(true);
        }
    }

    /**
     * Fills the same picture views setDataSource chose: three or more thumbnails go to the grid,
     * one or two go to the right picture. It must follow setDataSource, which sets postData and
     * the view tags.
     */
    public void loadPictures() {
        PostSummary postSummary = postData.post;
        if( postSummary.thumbnails != null ) {
            if( postSummary.thumbnails.length >= 3 ) {
                loadImageOnce(firstPicView, postSummary.thumbnails[0]);
                loadImageOnce(secondPicView, postSummary.thumbnails[1]);
                loadImageOnce(thirdPicView, postSummary.thumbnails[2]);
            } else if( postSummary.thumbnails.length > 0 ){
                loadImageOnce(rightPicView, postSummary.thumbnails[0]);
            }
        }
    }

    /**
     * Always sets the icon and liked. When isPraising is true, the shown count is likeCount
     * shifted by the change from wasLiked, so repeated toggles never drift. For example, with 10
     * likes and not liked before, a like shows 11 and an unlike shows 10; with 10 likes and
     * already liked, an unlike shows 9 and a like shows 10.
     */
    public void updateLikeState(boolean state, boolean isPraising){
        if(state){
            likeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_liked));
        }else{
            likeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_unlike));
        }
        // liked must be set before setLikeNum, which copies it into the post.
        this.liked=state;
        if(isPraising){
            if(wasLiked){
                if(state){
                    setLikeNum(likeCount);
                    //like once again when has been liked,ignored
                }else{
                    setLikeNum(likeCount-1);
                    //unlike when was liked
                }
            }else{
                if(state){
                    setLikeNum(likeCount+1);
                    //like for first time
                }else{
                    setLikeNum(likeCount);
                    //ignored
                }
            }
        }
    }
    /**
     * Returns the state last set through updateLikeState or setState.
     */
    public boolean getState(){
        return liked;
    }

    /**
     * Only the like icon gets this listener; taps on the rest of the card go to the presenter.
     */
    public void setClickListener(OnClickListener l){
        likeIcon.setOnClickListener(l);
    }

    /**
     * Binds an entry: texts, like state, pictures and a new presenter. The entry's post, author
     * and summary are dereferenced directly, so they must be non-null.
     */
    public void setDataSource(PostEntry entry) {
        postData=entry;

        PostSummary postSummary = postData.post;
        if( postSummary.top == true ) {
            // An ImageSpan draws its drawable within the drawable's bounds, so bounds are set here
            // to the drawable's intrinsic size.
            Drawable drawable=getResources().getDrawable(R.drawable.ic_top_sign);
            drawable.setBounds(0,0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);

            String strCustom = this.getResources().getString(R.string.sticky_post);
            // The marker image is drawn in place of the sticky_post text at the start, followed by
            // two spaces and the title.
            SpannableString span = new SpannableString(strCustom + "  " + postSummary.title);

            span.setSpan(imageSpan, 0, strCustom.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            titleView.setText(span);

        } else {
            titleView.setText(postSummary.title);
        }

        // Lines are counted on the plain title, without the sticky marker.
        int lineCount = TextMeasure.countLines(postSummary.title, textPaint, textWidth);

        // With a side picture (one or two thumbnails) and a title longer than one line, the
        // summary is dropped. Otherwise the summary shows only if it is not blank.
        if( lineCount > 1 // 标题有2行
                && postSummary.thumbnails != null // 存在缩略图
                && postSummary.thumbnails.length > 0
                && postSummary.thumbnails.length < 3) {//缩略图小于3张
            // 隐藏正文
            contentView.setVisibility(GONE);
        } else {
            // 显示正文
            contentView.setVisibility(VISIBLE);

            // Whitespace-only summaries count as empty.
            if( TextUtils.isEmpty(postSummary.summary.trim())) {
                contentView.setVisibility(GONE);
            } else {
                contentView.setVisibility(VISIBLE);
                contentView.setText(postSummary.summary);
            }
        }

        likeNumView.setText(String.valueOf(postSummary.likes));
        // The like baseline is taken from the model before setState draws the icon.
        this.wasLiked=postSummary.liked;
        this.likeCount=postSummary.likes;
        scanNumView.setText(postSummary.hitsText);
        // isPraising is false here, so the count set just above stays as is.
        this.setState(postSummary.liked);

        // No thumbnails hides both picture areas. One or two thumbnails use the right picture, and
        // three or more use a grid of the first three. At this point images come only from the
        // memory cache.
        if (postSummary.thumbnails == null || postSummary.thumbnails.length == 0) {
            rightPicView.setVisibility(View.GONE);
            picLayout.setVisibility(View.GONE);
        } else {
            if (postSummary.thumbnails.length < 3) {
                rightPicView.setVisibility(View.VISIBLE);
                picLayout.setVisibility(View.GONE);
                loadCachedImage(rightPicView, postSummary.thumbnails[0]);
            } else {
                rightPicView.setVisibility(View.GONE);
                picLayout.setVisibility(View.VISIBLE);
                loadCachedImage(firstPicView, postSummary.thumbnails[0]);
                loadCachedImage(secondPicView, postSummary.thumbnails[1]);
                loadCachedImage(thirdPicView, postSummary.thumbnails[2]);
            }
        }
        // The count badge appears only with more than three thumbnails. For example, five
        // thumbnails show three pictures and n_pic formatted with 5.
        if (postSummary.thumbnails != null && postSummary.thumbnails.length > 3) {
            picNumLayout.setVisibility(View.VISIBLE);
            picNumView.setText(getResources().getString(R.string.n_pic, postSummary.thumbnails.length));
        } else {
            picNumLayout.setVisibility(GONE);
        }
        avatarView.setImageURI(Uri.parse(postData.author.avatar));
        userNameView.setText(postData.author.name);
        // Each bind replaces the presenter, so taps always refer to the currently bound post and
        // author.
        this.setPresenter(new ArticlePresenter(this.getContext(), postData.author.uid, postData.post.id, listPosition, sourceTag));
    }

    /**
     * Shows the count and writes both it and the current liked flag into the bound post, so a
     * later rebind of the same entry keeps them.
     */
    public void setLikeNum(int count) {
        String str=""+count;
        likeNumView.setText(str);
        postData.post.likes=count;
        postData.post.liked=liked;
    }

    public void setPresenter(ArticleActionListener p) {
        presenter = p;
    }
    /**
     * Updates the icon and liked without touching the count.
     */
    public void setState(boolean state) {
        updateLikeState(state,false);
    }
}
