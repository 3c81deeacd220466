/*
 * Shows a horizontally paged, looping strip of images that advances by itself. setData copies the
 * URLs. With two or more images the adapter reports Integer.MAX_VALUE items and maps each position
 * back to an image with a modulo, and the list starts near the middle so the user can swipe either
 * way. A PagerSnapHelper settles on one page at a time, and getCurrentItem reads that page for
 * both the page indicator and the auto-scroll task. A Handler task pages forward every interval
 * while the view is attached to a window, and touches on the list pause and resume it.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PagerSnapHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class AutoScrollGallery extends FrameLayout implements ASRPageIndicator.CurrentItemProvider {
    private RecyclerView recyclerView;
    private ASRPageIndicator pageIndicator;
    private LinearLayoutManager layoutManager;
    private GalleryAdapter adapter;
    /**
     * One instance serves every item image; it finds the clicked image through the index stored as
     * the view's tag.
     */
    private ItemClickListener itemClickListener = new ItemClickListener();

    private List<String> imageUrls = new ArrayList<>();
    private int autoScrollInterval = 5000;
    /**
     * Guards start and stop so these methods never post a second copy of the task while one is
     * pending.
     */
    private boolean autoScrolling = false;
    /**
     * A Handler built with no looper argument binds to the looper of the thread that creates the
     * view, so the task runs on that thread.
     */
    private Handler handler = new Handler();
    private Runnable autoScrollTask = new AutoScrollRunnable();
    private PagerSnapHelper snapHelper;
    private OnPictureClickListener pictureClickListener;

    public AutoScrollGallery(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_recommend_header_gallery, this);

        recyclerView = findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GalleryAdapter();
        recyclerView.setAdapter(adapter);

        snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);

        pageIndicator = findViewById(R.id.page_indicator);
        pageIndicator.setRecyclerView(recyclerView);
        // The indicator reads the current position back from this view through
        // CurrentItemProvider.
        pageIndicator.setCallback(this);

        recyclerView.setOnTouchListener(new PageTouchListener());

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the pending task on detach stops paging once the view is off screen;
        // reattaching posts it again through startAutoScroll.
        stopAutoScroll();
    }

    public void startAutoScroll() {
        if (!autoScrolling) {
            autoScrolling = true;
            handler.postDelayed(autoScrollTask, autoScrollInterval);
        }
    }

    public void stopAutoScroll() {
        if (autoScrolling) {
            autoScrolling = false;
            handler.removeCallbacks(autoScrollTask);
        }
    }

    private class PageTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    //stop auto scroll if user click the recycler-view
                    stopAutoScroll();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    //resume auto scroll once the touch ends or is cancelled
                    startAutoScroll();
                    break;
            }
            // Returning false leaves the touch to the RecyclerView, so swipes and item clicks
            // still work while this listener only pauses the timer.
            return false;
        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Reports horizontal scrollability in both directions, so a parent that asks its children
        // before taking a horizontal drag leaves the swipe to this gallery.
        return true;
    }

    @Override
    public int getCurrentItem() {
        // The snap view is the page the snap helper would settle on; with no laid-out children it
        // is null and NO_POSITION comes back.
        View headerView = snapHelper.findSnapView(layoutManager);
        return headerView == null ? RecyclerView.NO_POSITION : layoutManager.getPosition(headerView);
    }

    private class AutoScrollRunnable implements Runnable {
        @Override
        public void run() {
            // The task reposts itself on every run, and pages only after a current page was found.
            // Each run targets the position right after it.
            int currentItem = getCurrentItem();
            if (currentItem != RecyclerView.NO_POSITION) {
                // Targets the next adapter position; bindImage's modulo maps it to the next image,
                // so after the last image the first one follows.
                recyclerView.smoothScrollToPosition(currentItem + 1);
            }

            if (handler != null) {
                handler.postDelayed(autoScrollTask, autoScrollInterval);
            }
        }
    }

    private class ItemClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag holds the real image index from bindImage, not the adapter position, so it
            // indexes imageUrls directly; the size check covers a list that has shrunk since
            // binding.
            int position = (int) v.getTag();
            if (pictureClickListener != null && position < imageUrls.size()) {
                pictureClickListener.onPictureClick(position, imageUrls.get(position));
            }
        }
    }


    public void setData(List<String> imageUrls) {
        // Null or empty input returns early and keeps the current images and indicator.
        if (imageUrls == null || imageUrls.size() == 0) {
            return;
        }

        // A single image gets one fixed item, so the indicator has nothing to page through and is
        // hidden.
        pageIndicator.setVisibility(imageUrls.size() == 1 ? View.GONE : View.VISIBLE);
        pageIndicator.setRealItemCount(imageUrls.size());

        this.imageUrls.clear();
        this.imageUrls.addAll(imageUrls);
        adapter.notifyDataSetChanged();

        int currentItem = getCurrentItem();
        // Only a fresh list, or one still at position 0, is moved to the middle; otherwise the
        // current position is kept across updates.
        if (currentItem == RecyclerView.NO_POSITION || currentItem == 0) {
            int realItemCount = this.imageUrls.size();
            // Picks a multiple of the image count near the middle so the first image shows with
            // room to swipe back. Example: 3 images gives 2147483647 / 2 = 1073741823, / 3 =
            // 357913941, × 3 = 1073741823, and 1073741823 % 3 = 0.
            currentItem = realItemCount * (Integer.MAX_VALUE / 2 / realItemCount);
            layoutManager.scrollToPosition(currentItem);
        }
    }

    public void setOnPictureClickListener(OnPictureClickListener pictureClickListener) {
        this.pictureClickListener = pictureClickListener;
    }

    private class GalleryAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createImageViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindImageViewHolder((ImageViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // No images give no items and a single image gets one fixed item. Otherwise the count
            // is effectively endless, and bindImage wraps it with a modulo.
            return imageUrls.size() <= 1 ? imageUrls.size() : Integer.MAX_VALUE;
        }

        public ImageViewHolder createImageViewHolder(ViewGroup parent, int viewType) {
            return new ImageViewHolder(LayoutInflater.from(getContext()).
                    inflate(R.layout.item_auto_scroll_recycler_fill, parent, false));
        }

        public void bindImageViewHolder(ImageViewHolder holder, int position) {
            holder.bindImage(position);
        }
    }

    private class ImageViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView image;

        public ImageViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            image.setOnClickListener(itemClickListener);
        }

        public void bindImage(int position) {
            // An empty list has no index to map to, and the modulo below would divide by zero.
            int realCount = imageUrls.size();
            if (realCount == 0) {
                return;
            }

            // Example: with 4 images, position 1073741826 gives 1073741826 % 4 = 2, the third
            // image.
            int index = position % realCount;
            image.setImageURI(imageUrls.get(index));
            image.setTag(index);
        }
    }

    public interface OnPictureClickListener {
        void onPictureClick(int index, String imageUrl);
    }
}
