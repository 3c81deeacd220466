/*
 * Hosts one reader view at a time inside this RelativeLayout: setReadMode turns a mode number into
 * a view type, and createReaderView builds the matching PagerReaderView, MangaViewPager,
 * ClipMangaSwitcher or ImageReaderView. A progress bar is added only for type 1. The inner
 * ReaderEventHandler turns the reader's events into calls on the shared PageEvents listener, with
 * PageInfo values looked up through the page provider. pendingPageIndex and needsRefresh are
 * shared by setCurrentPage and the handler: the first is the page the progress bar waits for, the
 * second defers a zoom and region report until onSwitchPage. Set the loader and the reader
 * callback before setReadMode, because a new reader view takes both when it is created.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.common.widget.MangaPageView;
import cn.elvetro.common.widget.SwitchLayout;
import cn.elvetro.manga.cache.ImagePageProvider;
import cn.elvetro.manga.cache.PageStore;
import cn.elvetro.manga.cache.StripPageProvider;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.ReaderTypes;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.ReaderEvents;
import cn.elvetro.manga.logic.ReaderView;
import cn.elvetro.manga.util.FileUtils;

import java.io.File;

public class ViewBukaReader extends RelativeLayout
{
    // 单例事件处理器（避免每次重新加载重复 new ，导致后台gc、甚至 OOM）
    private class ReaderEventHandler implements ReaderEvents {

        /**
         * Reports zoom for each shown page that has info. When the current index is not 1, it also
         * reports the region, except for index 3 with info.x 0, where it only sets needsRefresh. A
         * page with no info also sets needsRefresh, so onSwitchPage reports it later.
         */
        @Override
        public void onPageShown(int i) {
            if (readerCallback != null) {
                PageInfo info = getPageInfo(i);
                if (info != null) {
                    readerCallback.onZoomChanged(info.x, info.flags, info.y, info.picNo);
                    if (readerView != null && readerView.getCurrentIndex() != 1) {
                        if (readerView.getCurrentIndex() == 3
                                && info.x == 0) {
                            needsRefresh = true;
                        } else {
                            readerCallback.onRegionChanged(info.x, info.flags, info.y, info.picNo);
                        }
                    }
                } else {
                    needsRefresh = true;
                }
            }
        }

        /**
         * Always forwards the flip to the listener. The progress-bar check below acts only when
         * the current index is 1, e.g. pending 12 and range (10, 12) hides it, while range (10,
         * 11) leaves it shown.
         */
        @Override
        public void onPageRangeChanged(int i, int j) {
            if (readerCallback != null) {
                readerCallback.onPageFlip(i, j);

                // 只有页范围的末页与等待显示的页相同时，才隐藏进度条
                if (ViewBukaReader.this.pendingPageIndex == j && readerView != null) {
                    if (readerView.getCurrentIndex() == 1) {
                        if (progressBar != null)
                            progressBar.hide();
                        pendingPageIndex = Integer.MAX_VALUE - 1;
                    }
                }
            }
        }

        /**
         * Ignored unless the current index is 1. Any awaited page is cleared here, not only page
         * i, so a failure on another page also hides the progress bar.
         */
        @Override
        public void onPageFailed(int i) {
            if (readerCallback != null && readerView != null) {
                if (readerView.getCurrentIndex() != 1) {
                    return;
                }
                PageInfo info = getPageInfo(i);
                if (info != null) {
                    // 显示出错也需要更新日志
                    readerCallback.onRegionChanged(info.x, info.flags, info.y, info.picNo);

                    // In these handlers, Integer.MAX_VALUE - 1 in pendingPageIndex means nothing is awaited.
                    if (ViewBukaReader.this.pendingPageIndex != Integer.MAX_VALUE - 1) {
                        if (progressBar != null)
                            progressBar.hide();
                        pendingPageIndex = Integer.MAX_VALUE - 1;
                    }
                }
            }
        }

        /**
         * The listener's answer is not used; the method always returns false.
         */
        @Override
        public boolean onFlingRequest(int i, int j) {
            if (readerCallback != null) {
                readerCallback.canSwipe(i, j);
            }
            return false;
        }

        /**
         * Completes the deferred report set up by onPageShown and setCurrentPage. With
         * needsRefresh on, it hides the progress bar if i is the awaited page, clears the flag,
         * then reports zoom and region for page i.
         */
        @Override
        public void onSwitchPage(int i) {
            if (readerCallback != null) {
                readerCallback.onPageCount(i);

                if (needsRefresh) {
                    if (pendingPageIndex == i) {
                        if (progressBar != null)
                            progressBar.hide();
                        pendingPageIndex = Integer.MAX_VALUE - 1;
                    }
                    needsRefresh = false;

                    PageInfo info = getPageInfo(i);
                    if (info != null) {
                        readerCallback.onZoomChanged(info.x, info.flags, info.y, info.picNo);
                        readerCallback.onRegionChanged(info.x, info.flags, info.y, info.picNo);
                    }
                }
            }
        }

        @Override
        public void onPageDownloaded(int i) {
            if (readerCallback != null) {
                readerCallback.onSlotChanged(i);
            }
        }
    }

    /**
     * The single active reader view; null before the first setReadMode and after removeReaderView
     * or release.
     */
    private ReaderView readerView;
    /**
     * Inflated only when a type 1 view is created, and removed together with the reader view.
     */
    private ViewProgressBar progressBar;

    /**
     * Fills the parent; reused for each reader view and for the flip-info overlay added in
     * showFlipInfo.
     */
    private final RelativeLayout.LayoutParams childLayoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    /**
     * Direction given to ImageReaderView and used to pick the overlay's icon and text; only modes
     * 7 and 8 change it.
     */
    private boolean rightToLeft = false;
    /**
     * Gap for PagerReaderView, 10 when true and 0 when false; modes 9 and 92 turn it off and the
     * default mode turns it on.
     */
    private boolean gapEnabled = true;
    /**
     * Last mode number given to setReadMode; showFlipInfo compares it with the stored last
     * image-read mode.
     */
    private int readMode = 0;
    private ReaderTypes.PageProvider imageLoader;
    private PageEvents.PageEventListener readerCallback; // 不同模式共享的回调
    /**
     * Created by setReaderCallback and handed to each new reader view; while it is null, new views
     * get no event callback.
     */
    private ReaderEventHandler eventHandler;
    /**
     * Page the progress bar waits for, set by setCurrentPage and reset by the handler when that
     * page arrives or any page fails.
     */
    private int pendingPageIndex = Integer.MAX_VALUE - 1;


    private long lastEventTime = 0;
    private boolean needsRefresh = false;   // 临时记录当前页显示，待最新刷新label
    private boolean doubleTapToEnlarge = true;

    public ViewBukaReader(Context context) {
        super(context);
    }

    public ViewBukaReader(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }

    public ViewBukaReader(Context context, AttributeSet attributeset, int i) {
        super(context, attributeset, i);
    }

    /**
     * Type 1 builds PagerReaderView, 2 MangaViewPager, 3 ClipMangaSwitcher and 4 ImageReaderView.
     * Any other number leaves no view, since the old one is removed first and the default case
     * returns before setup. The new view receives the current loader, event handler and double-tap
     * setting.
     */
    private void createReaderView(int i) {
        // 当前已经存在阅读view时，必须先清除之前的
        removeReaderView();

        Context context = getContext();
        switch (i) {
            default:
                return;

            case 4:
                readerView = new ImageReaderView(context, rightToLeft);
                break;

            case 3:
                readerView = new ClipMangaSwitcher(context);
                break;

            case 2:
                // Type 2 takes its direction from the vertical-reading preference, not from
                // rightToLeft.
                boolean verticalAsRtl = SettingsPrefs.getInstance().isVertReadingRtl(context);
                readerView = new MangaViewPager(context, verticalAsRtl);
                break;

            case 1:
                readerView = new PagerReaderView(context);
                ((MangaPageView) readerView).setGap((this.gapEnabled ? 10 : 0));
                ((View) readerView).setClickable(true);
                break;
        }
        View view = (View) readerView;
        view.setLayoutParams(childLayoutParams);
        readerView.setTransition(imageLoader);
        view.setVisibility(View.VISIBLE);

        readerView.setEventCallback(eventHandler);

        readerView.setDoubleTapToEnlarge(doubleTapToEnlarge);
        if (readerView instanceof SwitchLayout) {
            ((SwitchLayout) readerView).setTransition(new SwitchLayout.FadeTransition());
        }
        addView(view);
        // Inflated into this layout after the reader view is added, so it is drawn above it; it is
        // created only for type 1 and reused while it exists.
        if (i == 1 && progressBar == null) {
            LayoutInflater.from(context).inflate(R.layout.view_progressbar, this, true);
            progressBar = (ViewProgressBar) findViewById(R.id.progressBarLayout);
            progressBar.setTips(context.getString(R.string.loadingTips));
        }
    }

    /**
     * Detaches the callback before reload, so the old view's events no longer reach the listener,
     * then removes the view and any progress bar. Does nothing when no view exists.
     */
    private void removeReaderView() {
        if (readerView != null) {
            readerView.setEventCallback(null);
            ((View) readerView).setVisibility(View.GONE); // 赶紧隐藏，防止被渲染
            readerView.reload();
            removeView((View) readerView);
            if (progressBar != null) {
                progressBar.hide();
                removeView(progressBar);

                progressBar = null;
            }
            readerView = null;
        }
    }

    /**
     * Afterwards setReadMode would build a view with no loader and no event callback until both
     * are set again.
     */
    public void release() {
        removeReaderView();
        imageLoader = null;
        readerCallback = null;

        eventHandler = null;
    }

    /**
     * 进度刷新
     */
    public void setCurrentPage(int i) {
        // Recorded before showPage, so the handler can match this page when the reader reports
        // back.
        pendingPageIndex = i;
        if (progressBar != null)
            progressBar.show();
        if (readerView != null) {
            readerView.showPage(i);
            // For type 1, needsRefresh makes the next onSwitchPage re-report zoom and region for
            // the page.
            if (readerView.getCurrentIndex() == 1) {
                View v = (View) readerView;
                v.postInvalidate();
                needsRefresh = true;
            }
        }
    }

    public void updatePageProgress(int i, int j) {
        if (readerView != null)
            readerView.setPageRange(i, j);
    }

    /**
     * 切换阅读模式
     */
    public void setReadModeAndReset(int i, boolean isSwitchOnlyChapterComment) {
        // Dropping the current view makes setReadMode rebuild even when the mode is unchanged.
        if (isSwitchOnlyChapterComment) {
            removeReaderView();
        }
        setReadMode(i);
    }

    public void showFlipInfo(final ViewGroup parent) {
        SettingsPrefs prefs = SettingsPrefs.getInstance();
        Context context = getContext();

        // Only for current index 4. The overlay appears on the first three calls (stored count
        // 0→1, 1→2, 2→3), then only when readMode differs from the stored last mode, e.g. count 3,
        // last mode 7, current 8 shows it.
        if (readerView != null && readerView.getCurrentIndex() == 4) {
            int count = prefs.getFlipInfoCount(context);
            if (count < 3) {
                prefs.setFlipInfoCount(context, ++count);
            } else if (prefs.getLastImageReadMode(context) == readMode) {
                return;
            }

            flipInfoView = LayoutInflater.from(context).inflate(R.layout.view_information_flip, null);
            if (rightToLeft) {
                ((ImageView) flipInfoView.findViewById(R.id.flipInfoIcon))
                        .setImageResource(R.drawable.hd_information_flip_ltr);
                ((TextView) flipInfoView.findViewById(R.id.flipInfoText))
                        .setText(R.string.flipModeTips_LTR);
            } else {
                ((ImageView) flipInfoView.findViewById(R.id.flipInfoIcon))
                        .setImageResource(R.drawable.hd_information_flip_rtl);
                ((TextView) flipInfoView.findViewById(R.id.flipInfoText))
                        .setText(R.string.flipModeTips_RTL);
            }

            flipInfoView.findViewById(R.id.flipInfoIcon);
            // Tapping removes the overlay. pagePrevious and pageNext dismiss it the same way
            // through performClick.
            flipInfoView.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    parent.removeView(view);
                    flipInfoView = null;
                }
            });
            // Added to the caller's parent rather than this layout, so the click listener removes
            // it from that same parent.
            parent.addView(flipInfoView, childLayoutParams);
        }

        // Recorded on every call that does not return early, including when the view is not type
        // 4.
        prefs.setLastImageReadMode(context, readMode);
    }

    /**
     * Each call makes a fresh handler; only views built afterwards receive it.
     */
    public void setReaderCallback(PageEvents.PageEventListener callback) {
        this.readerCallback = callback;
        eventHandler = new ReaderEventHandler();
    }

    /**
     * Saves the current bitmap at quality 100 under a path built from the book name with
     * characters such as / : * ? removed, the chapter name and a 1-based page number (pageNo 0
     * gives 1). A toast reports no image, the saved path, or a failure.
     */
    public void saveCurrentImage(String bookName, String chapterName, int pageNo) {
        Bitmap image = null;
        String text;

        if (readerView != null) {
            image = readerView.getCurrentImage();
        }
        if (image == null) {
            text = getContext().getString(R.string.saveImg_NoPic);
        } else {
            String filePath = AppPaths.getPageImagePath(
                    bookName.replaceAll("[\\\\/:*?#\"<>|~]", ""), chapterName, pageNo + 1);

            if (FileUtils.saveBitmap(image, filePath, 100)) {
                text = getContext().getString(R.string.saveImg_Done, filePath);
                // The media-scan broadcast is best effort; an exception is ignored so the success
                // toast still appears.
                try {
                    // 通知媒体库刷新图片目录
                    Uri uri = Uri.fromFile(new File(filePath));
                    Intent intent_startBroadcast = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    getContext().sendBroadcast(intent_startBroadcast);
                } catch (Exception e) {
                }
            } else {
                text = getContext().getString(R.string.saveImg_other);
            }
        }
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Handed to the listener as (x, flags, y, picNo). The constructor order (pageId, picNo, x,
     * flags, y) differs from the field order.
     */
    class PageInfo {
        public int picNo;
        public int pageId;
        public int flags;
        public int x;
        public int y;

        public PageInfo(int pageId, int picNo, int x, int flags, int y) {
            super();
            this.pageId = pageId;
            this.picNo = picNo;
            this.x = x;
            this.y = y;
            this.flags = flags;
        }
    }

    /**
     * Maps the provider's slot for pageNo by its index. Index 1 is a strip slot giving x = offset,
     * flags fixed at 0xffff and y = groupLength. Index 2 is an image slot giving x = group, flags
     * = offset and y = groupLength. No loader, no slot or another index gives null, which the
     * handler treats as a page to report later.
     */
    public PageInfo getPageInfo(int pageNo) {
        if (imageLoader == null)
            return null;

        PageStore.PageRef cache = imageLoader.getPageSource(pageNo);
        if (cache == null)
            return null;

        if (cache.index == 1) {
            StripPageProvider.StripPageSlot ps = (StripPageProvider.StripPageSlot) cache;
            return new PageInfo(ps.chapterId, ps.chapterNo, ps.offset, 0xffff, ps.groupLength);
        } else if (cache.index == 2) {
            ImagePageProvider.PageSlot ps = (ImagePageProvider.PageSlot) cache;
            return new PageInfo(ps.chapterId, ps.chapterNo, ps.group, ps.offset, ps.groupLength);
        }
        return null;
    }

    /**
     * Calls recycle on the view, then dismisses any flip overlay through its click listener, which
     * removes it and clears flipInfoView.
     */
    public void pageNext() {
        if (readerView != null) {
            readerView.recycle();
        }

        // 关闭翻页提示
        if (flipInfoView != null) {
            flipInfoView.performClick();
        }
    }

    /**
     * Calls clearPages on the view and dismisses the overlay the same way as pageNext.
     */
    public void pagePrevious() {
        if (readerView != null) {
            readerView.clearPages();
        }

        // 关闭翻页提示
        if (flipInfoView != null) {
            flipInfoView.performClick();
        }
    }

    /**
     * The cast assumes a view reporting index 1 is the PagerReaderView that createReaderView
     * builds for type 1.
     */
    public void flushPendingPage() {
        if (readerView != null && readerView.getCurrentIndex() == 1) {
            ((PagerReaderView) readerView).refresh();
        }
    }

    public ReaderView getCurrentReaderView() {
        return readerView;
    }

    /**
     * Stored so views created later get the same setting.
     */
    public void setDoubleTapToEnlarge(boolean doubleTapToEnlarge) {
        this.doubleTapToEnlarge = doubleTapToEnlarge;
        if (readerView != null) {
            readerView.setDoubleTapToEnlarge(doubleTapToEnlarge);
        }
    }

    public void setElveTroImageLoader(ReaderTypes.PageProvider provider) {
        this.imageLoader = provider;
    }

    /**
     * 读漫方式（横竖、翻页、条漫），通过此接口设置到阅读页面
     */
    public void setReadMode(int i) {
        // Modes map to types as follows: default, 9 and 92 give type 1, with a gap only for the
        // default; 1 gives 3; 3 and 6 give 2; 7 gives 4 left to right; 8 gives 4 right to left.
        // Modes 1, 3, 6, 7 and 8 keep the current gap setting.
        this.readMode = i;

        boolean newRightToLeft = rightToLeft;
        boolean oldGapEnabled = gapEnabled;

        // 阅读方式对应的阅读视图类型
        int newReadMode;
        switch (i) {
            default:
                gapEnabled = true;
                newReadMode = 1;
                break;

            case 1:
                newReadMode = 3;
                break;

            case 3:
                newReadMode = 2;
                break;

            case 92:
                gapEnabled = false;

                newReadMode = 1;
                break;

            case 6:
                newReadMode = 2;
                break;

            case 7:
                newReadMode = 4;
                newRightToLeft = false;
                break;

            case 8:
                newReadMode = 4;
                newRightToLeft = true;
                break;

            case 9:
                gapEnabled = false;

                newReadMode = 1;
                break;
        }
        // The view is recreated only when the type, direction or gap changes (a gap change alone,
        // e.g. 9 to the default, stays within type 1).
        if (readerView == null || readerView.getCurrentIndex() != newReadMode
                || rightToLeft != newRightToLeft || gapEnabled != oldGapEnabled) {
            // Updated before createReaderView so ImageReaderView gets the new direction; switching
            // from 7 to 8 rebuilds even though both are type 4.
            rightToLeft = newRightToLeft;
            createReaderView(newReadMode);
        }
    }

    /**
     * The flip overlay while it is shown, otherwise null.
     */
    private View flipInfoView = null;

}
