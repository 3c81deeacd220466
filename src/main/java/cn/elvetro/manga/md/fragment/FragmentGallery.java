/*
 * Shows a full-screen, swipeable pager of zoomable pictures, with a "current/total" counter and a
 * save button. onCreate reads the start index, picture URIs, title and navigator height from the
 * arguments. onViewCreated binds the views, wires the pager, measures the real screen size and
 * attaches the save listener. The adapter builds one PhotoDraweeView per page through the Fresco
 * pipeline, using the screen size for decode bounds and maximum zoom. Saving asks Fresco whether
 * the current picture is in its disk cache; if it is, the cached file is copied to a path from
 * AppPaths and a media scan is broadcast.
 */
package cn.elvetro.manga.md.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.md.widget.GalleryViewPager;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.wbk.ui.R;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.datasource.BaseBooleanSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.util.ArrayList;

import me.relex.photodraweeview.PhotoDraweeView;

public class FragmentGallery extends BukaBaseFragment implements ViewPager.OnPageChangeListener {
  /**
   * Picture URI strings in page order, filled from the arguments in onCreate; the adapter's page
   * count is this list's size.
   */
  private ArrayList<String> pictures = new ArrayList<>();
  private String title;
  /**
   * Page shown first; read from the arguments and applied in setupViewPager.
   */
  private int selectedIndex;
  private GalleryViewPager viewPager;
  private PhotoPagerAdapter adapter = new PhotoPagerAdapter();
  private View.OnClickListener saveClickListener = new SaveClickListener();
  private TextView indexText;
  private View saveBackground;
  private TextView saveText;
  /**
   * Real display size in pixels, set in onViewCreated and read by the adapter for resize options
   * and zoom limits.
   */
  private int screenWidth;
  private int screenHeight;
  /**
   * Extra bottom margin in pixels for the bottom controls; 0 means no adjustment is made when the
   * view is created.
   */
  private int navigatorHeight;
  private View bottomLayout;

  /**
   * Packs everything into the arguments under the same keys that onCreate reads back, so the
   * values survive fragment re-creation.
   */
  public static FragmentGallery newInstance(int index, ArrayList<String> pictures, String title, int navHeight) {
    Bundle args = new Bundle();
    args.putInt("selected_index", index);
    args.putStringArrayList("pictures", pictures);
    args.putString("title", title);
    args.putInt("navigator_height", navHeight);

    FragmentGallery f = new FragmentGallery();
    f.setArguments(args);
    return f;
  }
  /**
   * Applies the margin at once, so bottomLayout must already exist; call this only after
   * onViewCreated.
   */
  public void setNavigatorHeight(int height) {
    navigatorHeight = height;
    adjustBottomMargin();
  }

  private void adjustBottomMargin() {
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bottomLayout.getLayoutParams();
    // Bottom margin is 5dp in pixels plus the navigator height; for example, if dipToPx gives 15
    // and the height is 48, the margin is 63 px.
    lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin,
        DisplayUtil.dipToPx(5.0F, getActivity()) + navigatorHeight);
    bottomLayout.requestLayout();
  }

  /**
   * On success the saved path is appended to the message; on failure the path argument is not
   * used.
   */
  private void showSaveResult(boolean success, String savePath) {
    if (success) {
      Toast.makeText(getActivity(), getString(R.string.gallery_image_save_success) + savePath,
          Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(getActivity(), getString(R.string.gallery_image_save_fail), Toast.LENGTH_SHORT)
          .show();
    }
  }

  /**
   * Receives the Boolean from isInDiskCache; it is subscribed on the UI-thread executor, so its
   * toasts and broadcast run on the main thread.
   */
  private class SaveImageSubscriber extends BaseBooleanSubscriber {
    private Uri uri;
    private String path;

    public SaveImageSubscriber(Uri uri, String path) {
      this.uri = uri;
      this.path = path;
    }

    @Override
    protected void onNewResultImpl(boolean result) {
      if (result) {
        ImageRequest imageRequest = ImageRequest.fromUri(uri);
        // Rebuilds the encoded cache key the way the pipeline keys a plain request for this URI,
        // so the lookup finds the file the pager downloaded.
        CacheKey cacheKey =
            DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(imageRequest, null);
        BinaryResource resource =
            ImagePipelineFactory.getInstance().getMainFileCache().getResource(cacheKey);
        if (resource != null) {
          // The cast assumes the main file cache hands back file-backed resources.
          FileBinaryResource fileResource = (FileBinaryResource) resource;
          File srcFile = fileResource.getFile();
          // Copies the cached encoded bytes, so the saved file is the downloaded original rather
          // than the resized bitmap on screen.
          if (FileUtils.copyFile(srcFile.getAbsolutePath(), path)) {
            showSaveResult(true, path);
            // A media scan makes the new file visible to gallery apps.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(new File(path)));
            getActivity().sendBroadcast(intent);
            return;
          }
        }

        // Reached when the cache has no resource for the key or the copy fails.
        showSaveResult(false, null);
      }
    }

    @Override
    protected void onFailureImpl(DataSource<Boolean> dataSource) {
      showSaveResult(false, null);
    }
  }

  private class SaveClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      int pos = viewPager.getCurrentItem();
      // Without a title, the current time in milliseconds becomes the file name base.
      String name = TextUtils.isEmpty(title) ? String.valueOf(System.currentTimeMillis()) : title;
      // Page numbers are 1-based in the file name: page 0 is saved as 1.
      String path = AppPaths.getSavedPicPath(name, (pos + 1));
      if (TextUtils.isEmpty(path)) {
        showSaveResult(false, null);
      } else {
        File targetFile = new File(path);
        // An existing target file is reported as saved without copying again, but it is still
        // rescanned.
        if (!targetFile.exists()) {
          Uri uri = Uri.parse(pictures.get(pos));
          ImagePipeline pipe = Fresco.getImagePipeline();
          // The disk-cache check is asynchronous; the subscriber finishes the save when the answer
          // arrives.
          DataSource<Boolean> dataSource = pipe.isInDiskCache(uri);
          dataSource.subscribe(new SaveImageSubscriber(uri, path),
              UiThreadImmediateExecutorService.getInstance());
        } else {
          showSaveResult(true, path);
          Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
          intent.setData(Uri.fromFile(targetFile));
          getActivity().sendBroadcast(intent);
        }
      }
    }
  }

  /**
   * Each page object is its own PhotoDraweeView, which is why isViewFromObject compares by
   * identity and destroyItem removes the object directly.
   */
  private class PhotoPagerAdapter extends PagerAdapter {
    @Override
    public void destroyItem(ViewGroup contraier, int position, Object object) {
      contraier.removeView(((View) object));
    }

    @Override
    public int getCount() {
      return pictures.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
      String path = pictures.get(position);
      Uri uri = Uri.parse(path);
      // Decode is bounded to the screen width and ten times the screen height, so tall strips keep
      // far more rows than a one-screen limit would allow.
      ResizeOptions resizeOptions = new ResizeOptions(screenWidth, screenHeight * 10);
      ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
            .setResizeOptions(resizeOptions)
          .build();
      final PhotoDraweeView photoView = new PhotoDraweeView(container.getContext());
      PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
          .setImageRequest(request)
          .setOldController(photoView.getController())
          .setAutoPlayAnimations(true);

      ControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFinalImageSet(String id, ImageInfo info, Animatable animatable) {
          super.onFinalImageSet(id, info, animatable);
          if (info != null) {
            photoView.a(info.getWidth(), info.getHeight());
            float ratio;
            // Trace on a 1080x1920 screen (screenRatio 1.778): a 1000x4000 image gives imageRatio
            // 0.25, the else branch, and ratio 0.5625*4 = 2.25. An 800x8000 image gives 0.5625*10
            // = 5.625. A 6000x500 image gives imageRatio 12, the first branch, and ratio 1.778*12
            // = 21.3.
            float imageRatio = (float)info.getWidth()/info.getHeight();
            float screenRatio = (float)screenHeight/screenWidth;
            //如果图片宽高比比较大的话，需要考虑是以宽铺满还是高铺满
            if (imageRatio > screenRatio) {
              ratio = (float)screenHeight/screenWidth;
              ratio *= imageRatio;
            } else {
              ratio = (float)screenWidth/screenHeight;
              ratio *= 1/imageRatio;
            }

            // The maximum zoom is raised only above 3; smaller ratios leave the view's own maximum
            // in place. In the trace, 2.25 changes nothing, while 5.625 and 21.3 become the new
            // maximums.
            if (ratio > 3.0f) {
              photoView.setMaximumScale(ratio);
            }
          }
        }
      };

      builder.setControllerListener(listener);
      photoView.setController(builder.build());
      // A failing addView is only logged; the view is still returned as the page object.
      try {
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
      } catch (Exception e) {
        ThrowableExtension.printStackTrace(e);
      }
      return photoView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When arguments exist they replace savedInstanceState, so saved state is read only for a
    // fragment created without arguments.
    Bundle args = getArguments();
    if (args != null) {
      savedInstanceState = args;
    }

    if (savedInstanceState != null) {
      selectedIndex = savedInstanceState.getInt("selected_index", 0);
      ArrayList<String> picList = savedInstanceState.getStringArrayList("pictures");
      title = savedInstanceState.getString("title");
      if (picList != null) {
        pictures.addAll(picList);
      }
      // Without the key this reads 0, which onViewCreated treats as no margin adjustment.
      navigatorHeight = savedInstanceState.getInt("navigator_height");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_gallery, container, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override
  public void onPageSelected(int position) {
    updateIndexText(position);
  }

  private void setupViewPager() {
    viewPager.setAdapter(adapter);
    // Keeps one page on each side, so at most three PhotoDraweeViews exist at once.
    viewPager.setOffscreenPageLimit(1);
    // The listener is added only after the first jump; the starting counter is written directly by
    // the next call instead of through onPageSelected.
    viewPager.setCurrentItem(selectedIndex);
    updateIndexText(selectedIndex);
    viewPager.addOnPageChangeListener(this);
  }

  private void updateIndexText(int index) {
    // Counter is 1-based: index 2 of 5 pictures shows "3/5".
    String text = (index + 1) + "/" + pictures.size();
    indexText.setText(text);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    indexText = (TextView) view.findViewById(R.id.fragment_gallery_index_tv);
    saveBackground = view.findViewById(R.id.fragment_gallery_save_bg_v);
    saveText = (TextView) view.findViewById(R.id.fragment_gallery_save_tv);
    viewPager = (GalleryViewPager)view.findViewById(R.id.gallery_viewPager);
    bottomLayout = view.findViewById(R.id.fragment_gallery_bottom_rl);
    setupViewPager();

    WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();

    // From API 17, getRealMetrics includes areas taken by system bars; older devices fall back to
    // getMetrics, which leaves them out.
    if (Build.VERSION.SDK_INT >= 17) {
      wm.getDefaultDisplay().getRealMetrics(metrics);
    } else {
      wm.getDefaultDisplay().getMetrics(metrics);
    }

    screenWidth = metrics.widthPixels;
    screenHeight = metrics.heightPixels;

    saveBackground.setOnClickListener(saveClickListener);
    if (navigatorHeight != 0) {
      adjustBottomMargin();
    }
  }
}
