/*
 * Share sheet that lists only the targets allowed by a bit mask and shares preset content when one
 * is tapped. Targets 1 and 2 go straight to ShareHelper. Targets 3 to 6 share without images when
 * there is no image URL; otherwise the dialog shows a progress dialog and loads the image through
 * FrescoLoader. ShareImageTask then compresses a full image and a 150×150 thumbnail and, for
 * target 6, saves a PNG file before dispatching through shareByType. Every tap records a
 * ShareEvent. setShareContent must run before a tap, since the handlers read those fields at click
 * time.
 */
package cn.elvetro.manga.md.dialog;

import cn.elvetro.manga.ui.NoFrameDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.md.image.FrescoLoader;
import cn.elvetro.manga.md.image.ShareHelper;
import cn.elvetro.manga.md.image.ThreadUtils;
import cn.elvetro.manga.md.stat.ShareEvent;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.wbk.ui.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShareDialog extends NoFrameDialog {
    private TextView titleTv;
    private String title;
    private GridLayout wayLayout;
    private String shareTitle;
    private String shareText;
    private String shareUrl;
    private String shareImageUrl;

    /**
     * shareTypes, shareNameRes, shareIconRes and shareFlags are parallel arrays: index i in each
     * one describes the same target.
     */
    public int[] shareTypes = {1, 3, 4, 2, 5, 6};
    public int[] shareNameRes = {R.string.qq, R.string.weixin, R.string.weixin_timeline, R.string.qzone, R.string.weibo, R.string.more};
    public int[] shareIconRes = {
            R.drawable.ic_share_qq,
            R.drawable.weixin,
            R.drawable.ic_share_moments,
            R.drawable.ic_share_qzone,
            R.drawable.ic_share_weibo,
            R.drawable.ic_share_more

    };

    // bit flags matching shareTypes, checked against shareMask
    public int[] shareFlags = {1, 4, 8, 2, 16, 32};

    /**
     * 63 is 1+2+4+8+16+32, every flag set, so all six targets show. A mask of 5, which is 1|4,
     * would show only types 1 and 3.
     */
    private int shareMask = 63;
    private ProgressDialog progressDialog;
    private Context context;

    private class ShareImageTask extends BaseAsyncTask<Void, Void, Void> {

        private int shareType;
        private Bitmap bitmap;
        private byte[] fullImage;
        private byte[] thumbImage;
        private String imagePath;

        public ShareImageTask(int shareType, Bitmap bitmap) {
            this.shareType = shareType;
            this.bitmap = bitmap;
            // The file name comes from the time the task is built, not the time it runs.
            imagePath = buildImagePath();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Both compressions run off the main thread, and the thumbnail is made from a 150×150
            // scaled version of the loaded bitmap.
            fullImage = ShareHelper.compressBitmap(bitmap, true, false, false);
            thumbImage = ShareHelper.compressBitmap(Bitmap.createScaledBitmap(bitmap, 150, 150, true), true, true, false);
            // Only type 6 needs a file on disk. If saving fails, the path becomes null, and
            // shareByType picks its no-image variant.
            if (shareType == 6) {
                if (!saveBitmap(bitmap, imagePath)) {
                    imagePath = null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The bitmap is recycled only after both byte arrays and the file have been produced,
            // and it is not used after this point.
            bitmap.recycle();
            hideProgress();
            shareByType(shareType, fullImage, thumbImage, imagePath);

        }
    }

    /**
     * Types 3 and 4 differ only in the final boolean passed to shareToWeixin. Types 1 and 2 never
     * reach this method.
     */
    private void shareByType(int type, byte[] fullImage, byte[] thumbImage, String imagePath) {
        switch (type) {
            case 3:
                ShareHelper.shareToWeixin(context, shareTitle, shareText, shareUrl, shareImageUrl,null, fullImage, thumbImage, 14, false);
                break;
            case 4:
                ShareHelper.shareToWeixin(context, shareTitle, shareText, shareUrl, shareImageUrl, null,fullImage, thumbImage, 14, true);
                break;
            case 5:
                ShareHelper.shareToWeibo(context, shareTitle, shareText, shareUrl, fullImage);
                break;

            case 6:
                // Without a picture the link goes out as text.
                ShareHelper.shareToSystem(context, shareTitle, shareUrl, imagePath, imagePath == null ? 21 : 22);
            default:
                break;
        }
    }

    private boolean saveBitmap(Bitmap bmp, String filePath) {

        boolean result = false;
        // A null bitmap writes nothing and returns false.
        if (bmp != null) {
            // The parent directory is created first so that opening the stream does not fail on a
            // missing folder.
            FileUtils.ensureParentDirExists(filePath);
            try {
                FileOutputStream fOut = new FileOutputStream(filePath);
                // PNG is lossless, so Bitmap.compress ignores this quality value.
                int quality = 80;//0-100
                boolean compressed = bmp.compress(Bitmap.CompressFormat.PNG, quality, fOut);
                fOut.flush();
                fOut.close();
                result = compressed;
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
        }
        return result;
    }


    private String buildImagePath() {
        // The timestamp has one-second resolution, so two shares within the same second produce
        // the same path. The name is appended to the temp directory string with no separator added
        // here.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String d = sdf.format(new Date()).toString() + ".png";
        String path = AppPaths.getTempDir() + d;
        return path;
    }

    private class ShareCallback implements FrescoLoader.ImageLoadCallback {


        private int shareType;

        public ShareCallback(int shareType) {
            this.shareType = shareType;
        }

        @Override
        public void onFailure() {
            // On a failed load, the progress dialog is closed and a toast appears, and no share
            // happens.
            hideProgress();
            Toast.makeText(context, context.getString(R.string.share_falied), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSuccess(final Bitmap bitmap) {
            // The task works on the bitmap returned by createBitmap and recycles that one when it
            // is done.
            final Bitmap copy = Bitmap.createBitmap(bitmap);
            // ShareImageTask is created and executed on the main thread, whatever thread delivers
            // this callback.
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    new ShareImageTask(shareType, copy).execute();
                }
            });
        }
    }

    public ShareDialog(Context context,int shareMask,int sourceType,String sourceId) {
        super(context);
        this.context = context;
        this.shareMask=shareMask;
        this.sourceType=sourceType;
        this.sourceId=sourceId;
    }
    public ShareDialog(Context context,int sourceType,String sourceId){
        // Without an explicit mask, the dialog uses 63, which shows every target.
        this(context,63,sourceType,sourceId);
    }

    private void buildItems() {
        titleTv = (TextView) findViewById(R.id.tv_title);
        // An empty title leaves the layout's default text in place.
        if (!TextUtils.isEmpty(title)) {
            titleTv.setText(title);
        }
        wayLayout = (GridLayout) findViewById(R.id.way_layout);
        // index counts only the targets actually shown, so they pack into four columns with no
        // gaps. For example, mask 51 (32+16+2+1) shows types 1, 2, 5 and 6 at indexes 0 to 3, all
        // in row 0.
        int index = 0;
        for (int i = 0; i < shareTypes.length; i++) {
            int show = shareFlags[i] & shareMask;
            if (show != 0) {
                TextView tv = new TextView(context);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                tv.setTextColor(ContextCompat.getColor(context, R.color.text_title));
                tv.setText(shareNameRes[i]);
                Drawable drawable = getContext().getResources().getDrawable(shareIconRes[i]);
                int imgSize = DisplayUtil.dipToPx(40f, getContext());
                drawable.setBounds(0,0,imgSize,imgSize);
                tv.setCompoundDrawables(null, drawable, null, null);
                tv.setCompoundDrawablePadding(DisplayUtil.dipToPx(12f, context));
                tv.setPadding(0, DisplayUtil.dipToPx(15f, context), 0, 0);
                tv.setGravity(Gravity.CENTER);
                tv.setBackgroundResource(R.drawable.item_background);

                // With all six targets shown, indexes 4 and 5 land in row 1 at columns 0 and 1.
                int row = index / 4;
                int col = index % 4;
                GridLayout.Spec rowSpec = GridLayout.spec(row);
                GridLayout.Spec columnSpec = GridLayout.spec(col, 1f);

                GridLayout.LayoutParams params = new GridLayout.LayoutParams(rowSpec, columnSpec);
                // A width of 0 together with the column weight of 1 splits the row evenly across
                // the four columns.
                params.width = 0;
                params.height = GridLayout.LayoutParams.WRAP_CONTENT;

                // The tag carries the share type that the click handler reads back.
                tv.setTag(shareTypes[i]);
                tv.setOnClickListener(itemClickListener);
                wayLayout.addView(tv, params);
                index++;
            }
        }


    }

    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A toast appears only when all four fields are null. An empty string counts as
            // content.
            if (shareTitle == null && shareUrl == null && shareText == null && shareImageUrl == null) {
                Toast.makeText(context, "分享的内容为空", Toast.LENGTH_LONG).show();
            } else {
                // The tag is an Integer holding the share type, and the cast unboxes it.
                final int tag = (int) v.getTag();

                shareTo(tag);
            }
        }
    };
    private String sourceId;
    private int sourceType;


    private void shareTo(final int type) {

        // eventType stays 0 for a type that matches no case.
        int eventType = 0;
        switch (type) {
            case 1:
                ShareHelper.shareToQQByType(context, shareTitle, shareText, shareUrl, shareImageUrl, 1);
                eventType = 1;
                break;
            case 2:
                ShareHelper.shareToQzone(context, shareTitle, shareText, shareUrl, shareImageUrl);
                eventType = 2;
                break;
            case 4:
                shareOrLoad(type);
                eventType = 4;
                break;
            case 3:
                eventType = 3;
                shareOrLoad(type);
                break;
            case 5:
                eventType = 5;
                shareOrLoad(type);
                break;
            case 6:
                eventType = 6;
                shareOrLoad(type);
            default:
                break;
        }
        // The event is sent on every tap, right away, before any asynchronous image share has
        // finished and whatever its outcome.
        ShareEvent shareEvent = new ShareEvent(shareTitle, shareText, shareUrl, shareImageUrl, eventType, sourceType, sourceId);
        shareEvent.send();
    }

    private void showProgress() {
        // A single ProgressDialog is created lazily and reused. It cannot be cancelled, so it
        // stays up until hideProgress runs on either the success or the failure path.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.converting_image));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
        }
        progressDialog.show();

    }

    private void shareOrLoad(int type) {
        // A null or empty image URL skips loading and shares with no image bytes and no file path.
        if (TextUtils.isEmpty(shareImageUrl)) {
            shareByType(type, null, null, null);
        } else {
            loadImageAndShare(type);
        }
    }

    private void loadImageAndShare(int shareType) {
        showProgress();
        FrescoLoader.load(shareImageUrl, new ShareCallback(shareType));
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


    public void setShareTitle(String title) {
        // Before onCreate, the title is only stored and buildItems applies it. After onCreate, the
        // TextView is updated directly.
        this.title = title;
        if (titleTv != null) {
            titleTv.setText(this.title);
        }
    }

    /**
     * Only stores the values. They are read when a target is tapped.
     */
    public void setShareContent(String title, String text, String url, String imageUrl) {
        this.shareTitle = title;
        this.shareText = text;
        this.shareUrl = url;
        this.shareImageUrl = imageUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        buildItems();
    }
}
