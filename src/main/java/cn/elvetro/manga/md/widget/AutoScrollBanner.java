/*
 * Shows a horizontally paged, endless image carousel that advances one page every intervalMillis
 * while attached to a window. The adapter reports Integer.MAX_VALUE items and maps each position
 * onto the URL list by modulo. setData jumps far into that range so the user can swipe both ways.
 * PagerSnapHelper decides the current item, which both the auto-scroll task and setData read. Taps
 * report the real list index and URL to a PictureClickListener.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PagerSnapHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class AutoScrollBanner extends RecyclerView {
    private List<String> imageUrls = new ArrayList<>();

    /**
     * Width-to-height ratio given to each picture view when its holder is created; changing it
     * affects only holders created afterwards.
     */
    private float pictureRatio = 2.25f;
    private LinearLayoutManager layoutManager;
    private LoopAdapter adapter;
    private PagerSnapHelper snapHelper;
    private PictureClickListener pictureClickListener;
    private ItemClickListener itemClickListener = new ItemClickListener();

    private int intervalMillis = 5000;
    /**
     * Keeps the task from being posted twice, which would advance pages at double the rate.
     */
    private boolean autoPlaying = false;
    private Handler handler = new Handler();
    private Runnable autoScrollTask = new AutoScrollTask();

    private void init(Context context) {
        layoutManager = new LinearLayoutManager(context, HORIZONTAL, false);
        setLayoutManager(layoutManager);
        adapter = new LoopAdapter();
        setAdapter(adapter);

        snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(this);

        // Side padding with clipToPadding off lets neighbouring pages show at the edges while the
        // snapped page sits inside the padding.
        int padding = DisplayUtil.dipToPx(16f, context);
        setPadding(padding, 0, padding, 0);
        setClipChildren(false);
        setClipToPadding(false);
    }

    public AutoScrollBanner(Context context) {
        super(context);
        init(context);
    }

    public void startAutoScroll() {
        if (!autoPlaying) {
            autoPlaying = true;
            handler.postDelayed(autoScrollTask, intervalMillis);
        }
    }

    public void stopAutoScroll() {
        if (autoPlaying) {
            autoPlaying = false;
            handler.removeCallbacks(autoScrollTask);
        }
    }

    /**
     * Always reports that it can scroll, so parents see the banner as able to take horizontal
     * drags even at either end.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return true;
    }

    /**
     * Returns the adapter position of the snapped view, not an index into imageUrls, and -1 when
     * no view is laid out.
     */
    public int getCurrentItem() {
        View snapView = snapHelper.findSnapView(layoutManager);
        return snapView == null ? -1 : layoutManager.getPosition(snapView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAutoScroll();
    }

    /**
     * The URLs are copied into the banner's own list. An empty list leaves the scroll position
     * untouched.
     */
    public void setData(List<String> imageUrls) {
        this.imageUrls.clear();
        this.imageUrls.addAll(imageUrls);
        adapter.notifyDataSetChanged();
        if (this.imageUrls.isEmpty()) {
            return;
        }
        int currentItem = getCurrentItem();
        // Start far into the endless list so the banner can scroll both ways
        if (currentItem == -1) {
            int len = this.imageUrls.size();
            // base is the largest multiple of len not above 1073741823, so it maps to index 0. For
            // example, len 4 gives 1073741820.
            int base = 1073741823 / len * len;
            scrollToPosition(base);
        } else {
            int len = this.imageUrls.size();
            int base = 1073741823 / len * len;
            // Keeps the same item index, computed with the new length. For example, with len 4 and
            // current item 1073741826, the banner scrolls to 1073741820 + 2.
            int index = base + (currentItem % len);
            scrollToPosition(index);
        }
    }

    public void setPictureClickListener(PictureClickListener l) {
        pictureClickListener = l;
    }

    public void setPictureRatio(float r) {
        pictureRatio = r;
    }

    public static interface PictureClickListener {
        void onPictureClick(int index, String url);
    }

    private class PictureHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView pictureView;

        public PictureHolder(View itemView) {
            super(itemView);
            pictureView = (SimpleDraweeView) itemView.findViewById(R.id.image);
            pictureView.setOnClickListener(itemClickListener);
            // The ratio is read once, when the holder is created.
            pictureView.setAspectRatio(pictureRatio);
        }

        public void bind(int index) {
            int len = imageUrls.size();
            // With no URLs, the holder keeps whatever it showed before.
            if (len == 0)
                return;
            // For example, with 3 URLs, position 1073741825 shows index 2. The tag stores this
            // real index for the click listener.
            int realIndex = index % len;
            String url = imageUrls.get(realIndex);
            pictureView.setImageURI(url);
            pictureView.setTag(realIndex);
        }
    }

    private class LoopAdapter extends RecyclerView.Adapter<PictureHolder> {

        @Override
        public PictureHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.item_auto_scroll_recycler, parent, false);
            PictureHolder pictureHolder = new PictureHolder(itemView);
            return pictureHolder;
        }

        @Override
        public void onBindViewHolder(PictureHolder holder, int index) {
            holder.bind(index);
        }

        @Override
        public int getItemCount() {
            // The item count is effectively endless; bind maps each position back onto the list.
            return Integer.MAX_VALUE;
        }

    }

    private class AutoScrollTask implements Runnable {

        @Override
        public void run() {
            // The task reposts itself on every run, and scrolls only while an item is snapped.
            int position = getCurrentItem();
            if (position != -1) {
                // Advances one position. With no snapped view, for example before layout, it skips
                // this round but still reposts.
                smoothScrollToPosition(position + 1);
            }
            if (handler != null) {
                handler.postDelayed(autoScrollTask, intervalMillis);
            }
        }
    }

    private class ItemClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            if (tag == null) {
                return;
            }
            int index = (Integer) tag;
            // The size check drops taps on a holder whose tag came from a longer list set before
            // the last setData.
            if (pictureClickListener != null && index < imageUrls.size()) {
                pictureClickListener.onPictureClick(index, imageUrls.get(index));
            }
        }
    }
}
