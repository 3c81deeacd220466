/*
 * Shows a full-screen swipeable preview of local images where the user toggles selection of the
 * visible picture and hands the updated list of selected paths back to the caller. A caller
 * launches it through start, and readIntentArgs copies those extras into fields. In preview mode
 * the passed image list is shown at once; otherwise an AsyncTaskLoader fetches album folders in
 * the background and the callbacks pick the folder matching the bucket name before building the
 * pager. The selected-path list is shared by the page listener, the select button and both exit
 * paths, which return it with RESULT_OK.
 */
package cn.elvetro.manga.md.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.md.model.album.AlbumFolder;
import cn.elvetro.manga.md.model.album.ImageItem;
import cn.elvetro.manga.md.widget.GalleryViewPager;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.manga.ui.ViewDownloadStatusBox;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import me.relex.photodraweeview.PhotoDraweeView;

/**
 *
 * 选择图片预览.
 */
public class ActivitySelectPicPreview extends BukaTranslucentActivity
        implements View.OnClickListener, ViewDownloadStatusBox.RetryListener {

    /**
     * Same id is given to initLoader in onCreate and to destroyLoader once folders arrive, so both
     * calls must keep using this field.
     */
    public static int loaderId = 0;
    private Toolbar toolbar;
    private TextView titleText;//标题文字
    //预览切换和选择按钮
    private GalleryViewPager viewPager;
    private LinearLayout selectLayout;
    private TextView selectText;

    //loading动画
    private ProgressBar progressBar;
    private ViewDownloadStatusBox downloadStatusBox;

    private int selectMode;
    private int selectCountMax;
    private boolean previewMode;
    private String bucketName;
    private ArrayList<String> selectedPics;
    private ArrayList<ImageItem> allPics;
    private int picPosition;
    private int screenWidth;
    private int imageMaxHeight;
    private Toast toast;
    private int sortType;
    private AlbumLoader albumLoader;
    private AlbumLoaderCallbacks loaderCallbacks;

    /**
     * destroyItem parks detached pages here and instantiateItem reuses the first one before
     * inflating a new layout; each parked view still carries its PreviewHolder as tag.
     */
    private LinkedList<View> recycledViews = new LinkedList<>();


    /**
     * Runs the folder query off the main thread and shows the progress bar when loading starts;
     * the activity's callbacks hide it again when the result is delivered.
     */
    private static class AlbumLoader extends AsyncTaskLoader {

        private ProgressBar progressBar;
        private int sortType;

        public AlbumLoader(Context context, ProgressBar progressBar, int sortType) {
            super(context);
            this.progressBar = progressBar;
            this.sortType = sortType;
        }

        public List<AlbumFolder> loadAlbums() {
            // Uses the shared album manager, initialised with the loader's context on every load,
            // then asks it for folders in the stored sort order.
            cn.elvetro.manga.md.model.album.AlbumLoader manager = cn.elvetro.manga.md.model.album.AlbumLoader.getInstance();
            manager.init(getContext());
            return manager.getFolders(this.sortType);
        }

        public void deliverAlbums(List<AlbumFolder> folders) {
            super.deliverResult(folders);
        }

        @Override
        public void deliverResult(Object data) {
            // The raw Object result is cast back to a folder list and passed to the base delivery,
            // which forwards it to the registered callbacks.
            deliverAlbums((List<AlbumFolder>) data);

        }

        @Override
        public Object loadInBackground() {
            return loadAlbums();
        }

        @Override
        protected void onReset() {
            super.onReset();
        }

        @Override
        protected void onStartLoading() {
            // No earlier result is kept to redeliver, so every start reruns the background query.
            forceLoad();
            this.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onStopLoading() {
            // Stopping cancels any query still running instead of letting it deliver.
            cancelLoad();
        }


    }

    /**
     * Builds one page per entry in allPics; getCount reads the field each time, so an empty or
     * null list gives no pages.
     */
    private class PreviewAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            recycledViews.add(view);
        }

        @Override
        public int getCount() {
            return allPics == null ? 0 : allPics.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            final ImageItem pic = allPics.get(position);

            View view;
            final PreviewHolder holder;
            if (recycledViews.size() == 0) {
                view = getLayoutInflater().inflate(R.layout.item_select_pic_preview, container, false);
                holder = new PreviewHolder();
                holder.photoView = (PhotoDraweeView) view.findViewById(R.id.image);
                view.setTag(holder);
            } else {
                // A recycled view keeps its old controller, which is passed to the new builder
                // below so it can be reused.
                view = recycledViews.removeFirst();
                holder = (PreviewHolder) view.getTag();
            }

            // The file is decoded with a resize hint of screen width by usable image height, so
            // large photos are not decoded at full size.
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(new File(pic.path)))
                    .setResizeOptions(new ResizeOptions(screenWidth, imageMaxHeight))
                    .build();
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(holder.photoView.getController())
                    .setImageRequest(request)
                    .setAutoPlayAnimations(true)
                    .setControllerListener(new BaseControllerListener() {
                        @Override
                        public void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
                            onImageLoaded(id, (ImageInfo) imageInfo, anim);
                        }

                        public void onImageLoaded(String id, ImageInfo imageInfo, Animatable anim) {
                            // The callback may arrive with no image info; then the view keeps its
                            // default zoom limits.
                            if (imageInfo == null || holder.photoView == null) {
                                return;
                            }

                            // Tells the zoomable view the real pixel size so its fit and zoom math
                            // match the decoded image.
                            holder.photoView.update(imageInfo.getWidth(), imageInfo.getHeight());

                            float width = imageInfo.getWidth();
                            float height = imageInfo.getHeight();

                            float attachScale = 0.f;

                            // attachScale is the zoom at which the image also fills the other side
                            // of the area. With 1080 by 1600 available, a 600x6000 image is taller
                            // than the area ratio 0.675, so scale = 10 * 1080 / 1600 = 6.75 and
                            // the maximum zoom becomes 6.75. A 1000x4000 image gives 2.7, which is
                            // not above 3, so the default limit stays.
                            if (width / height > 1.0f * screenWidth / imageMaxHeight) {
                                attachScale = (width / height) * imageMaxHeight / screenWidth;
                            } else {
                                attachScale = (height / width) * screenWidth / imageMaxHeight;
                            }

                            if (attachScale > 3) {
                                holder.photoView.setMaximumScale(attachScale);
                            }
                        }

                    })
                    .build();

            holder.photoView.setController(controller);

            // The page must be attached to the container before it is returned, or the pager shows
            // nothing for it.
            container.addView(view);

            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }


    }

    private class PreviewHolder {
        public PhotoDraweeView photoView;
    }

    /**
     * Receives the folder list from AlbumLoader, picks the folder for bucketName and turns it into
     * the gallery.
     */
    private class AlbumLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        public void onAlbumsLoaded(Loader<List<AlbumFolder>> loader, List<AlbumFolder> folders) {
            progressBar.setVisibility(View.GONE);
            // The first folder whose name equals bucketName wins; a folder with an empty name is
            // chosen only when bucketName is empty too, which is the all-pictures case.
            if (folders != null && folders.size() > 0) {
                boolean isSet = false;
                //设置当前的文件夹
                for (AlbumFolder folder : folders) {
                    if (!TextUtils.isEmpty(folder.name) && folder.name.equals(bucketName)) {
                        applyAlbum(folder);
                        isSet = true;
                        break;
                    } else if (TextUtils.isEmpty(folder.name) && TextUtils.isEmpty(bucketName)) {//所有图片
                        applyAlbum(folder);
                        isSet = true;
                        break;
                    }
                }
                // The loader is released only after a non-empty result was handled; a null or
                // empty result leaves it registered.
                getLoaderManager().destroyLoader(loaderId);

                // Folders came back but none matched the requested bucket, so the empty notice is
                // shown instead of a gallery.
                if (!isSet && downloadStatusBox != null) {
                    downloadStatusBox.showEmpty(getString(R.string.get_pic_null_tips));
                }
            } else {
                if (downloadStatusBox != null) {
                    downloadStatusBox.showEmpty(getString(R.string.get_pic_null_tips));
                }
            }
        }

        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            // Reuses an existing loader instance instead of building a second one for the same id.
            if (albumLoader == null) {
                albumLoader = new AlbumLoader(ActivitySelectPicPreview.this, progressBar, sortType);
            }
            return albumLoader;
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            onAlbumsLoaded(loader, (List<AlbumFolder>) data);
        }

        @Override
        public void onLoaderReset(Loader loader) {
        }
    }

    /**
     * Extra keys here must match those read in readIntentArgs; selectedPics must not be null since
     * it is used without checks, and the final selection comes back to the caller under
     * requestCode.
     */
    public static void start(Activity context, ArrayList<String> selectedPics, boolean previewMode, ArrayList<ImageItem> allPics, String bucketName, int pos, int selectCount, int selectMode, int sortType, int requestCode) {
        Intent intent = new Intent(context, ActivitySelectPicPreview.class);

        intent.putStringArrayListExtra("select_pic_item", selectedPics);
        intent.putExtra("preview_mode", previewMode);
        intent.putParcelableArrayListExtra("all_pic_item", allPics);
        intent.putExtra("select_bucket_name", bucketName);
        intent.putExtra("pic_position", pos);
        intent.putExtra("select_count_max", selectCount);
        intent.putExtra("select_mode", selectMode);
        intent.putExtra("image_sort_type", sortType);

        context.startActivityForResult(intent, requestCode);
    }

    private void applyAlbum(AlbumFolder folder) {
        allPics = folder.images;
        setupGallery();
    }

    /**
     * isShow picks the checked or unchecked icon for the current picture, then the label is
     * refreshed with the selected count and the maximum.
     */
    private void updateSelectState(boolean isShow) {

        if (isShow) {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_select_bucket);
            // Bounds are set by hand because setCompoundDrawables draws with the bounds the
            // drawable already has.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            selectText.setCompoundDrawables(drawable, null, null, null);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_select_pic_small);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            selectText.setCompoundDrawables(drawable, null, null, null);
        }

        selectText.setText(getString(R.string.pic_select_num, selectedPics.size(), selectCountMax));

    }

    /**
     * Requires a non-empty allPics with picPosition inside it, or get throws; select state and
     * title are set here directly, for example position 0 of 12 images gives the title 1/12.
     */
    private void setupGallery() {
        PreviewAdapter previewAdapter = new PreviewAdapter();
        viewPager.setAdapter(previewAdapter);
        viewPager.setCurrentItem(picPosition);
        updateSelectState(selectedPics.contains(allPics.get(picPosition).path));
        titleText.setText((picPosition + 1) + "/" + allPics.size());
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The navigation button returns the selection the same way the back key does.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("select_pic_item", selectedPics));
                finish();
            }
        });

        titleText = (TextView) findViewById(R.id.title);

        selectLayout = (LinearLayout) findViewById(R.id.ll_select);
        selectText = (TextView) findViewById(R.id.tv_select);
        selectLayout.setOnClickListener(this);

        downloadStatusBox = (ViewDownloadStatusBox) findViewById(R.id.downloadStatusBox);
        // The status box starts hidden and only appears when the album load yields no usable
        // folder.
        downloadStatusBox.reset();
        downloadStatusBox.hide();
        downloadStatusBox.setIDownloadStatusBoxBtn(this);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        viewPager = (GalleryViewPager) findViewById(R.id.viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // picPosition follows the visible page so the select button acts on the image on
                // screen.
                picPosition = position;
                updateSelectState(selectedPics.contains(allPics.get(picPosition).path));
                titleText.setText((picPosition + 1) + "/" + allPics.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void readIntentArgs() {
        selectMode = getIntent().getIntExtra("select_mode", 0);
        // Without extras the screen runs in single-select mode with a limit of 9.
        selectCountMax = getIntent().getIntExtra("select_count_max", 9);
        previewMode = getIntent().getBooleanExtra("preview_mode", false);
        selectedPics = getIntent().getStringArrayListExtra("select_pic_item");
        allPics = getIntent().getParcelableArrayListExtra("all_pic_item");
        bucketName = getIntent().getStringExtra("select_bucket_name");
        picPosition = getIntent().getIntExtra("pic_position", 0);
        sortType = getIntent().getIntExtra("image_sort_type", 0);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Usable image height is screen height minus toolbar height minus 24 dp; at density 3 on a
        // 1920 px screen with a 168 px toolbar that is 1920 - 168 - 72 = 1680.
        imageMaxHeight = getResources().getDisplayMetrics().heightPixels - getResources().getDimensionPixelSize(R.dimen.toolbar_height) - DisplayUtil.dipToPx(24.0F, this);
        loaderCallbacks = new AlbumLoaderCallbacks();
    }

    @Override
    public void onRetry(int btnType) {

    }

    @Override
    public void onInsetsChanged(int left, int top, int right, int bottom) {
        super.onInsetsChanged(left, top, right, bottom);
        // Recomputes the height with the real top inset in place of the fixed 24 dp; only pages
        // built after this call use the new value.
        imageMaxHeight = getResources().getDisplayMetrics().heightPixels - getResources().getDimensionPixelSize(R.dimen.toolbar_height) - top;
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK with the current selection, even when nothing changed.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("select_pic_item", selectedPics));
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_select:
                // Tapping a selected picture removes its path; otherwise mode 0 replaces the whole
                // selection with it, and other modes append it only while fewer than
                // selectCountMax paths are held.
                if (selectedPics.contains(allPics.get(picPosition).path)) {
                    selectedPics.remove(allPics.get(picPosition).path);
                } else {
                    // mode 0 allows a single selection only
                    if (selectMode == 0) {
                        selectedPics.clear();
                        selectedPics.add(allPics.get(picPosition).path);
                    } else {
                        if (selectedPics.size() < selectCountMax) {
                            selectedPics.add(allPics.get(picPosition).path);
                        } else {
                            if (toast == null) {
                                toast = Toast.makeText(this, getString(R.string.pic_select_tips, selectCountMax), Toast.LENGTH_SHORT);
                            } else {
                                // The previous toast is cancelled before a new one is shown, so
                                // repeated taps at the limit do not queue messages.
                                toast.cancel();
                                toast = Toast.makeText(this, getString(R.string.pic_select_tips, selectCountMax), Toast.LENGTH_SHORT);
                            }
                            toast.show();
                        }
                    }
                }
                updateSelectState(selectedPics.contains(allPics.get(picPosition).path));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_select_pic_preview);

        readIntentArgs();

        initViews();

        // Preview mode shows the passed list as is; otherwise allPics is replaced by the matching
        // folder's images once loading finishes.
        if (previewMode) {
            setupGallery();
        } else {
            albumLoader = (AlbumLoader) getLoaderManager().initLoader(loaderId, null, loaderCallbacks);
            // A loader kept across a configuration change must show this screen's progress bar.
            albumLoader.progressBar = progressBar;
        }

    }
}
