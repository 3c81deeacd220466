/*
 * Shows the signed-in user's show tickets as a swipeable deck of cards, where each card has a
 * front (title, time, number, QR code) and a back (details). The user can flip a card and share
 * its front as an image. Tickets come from the local TicketDatabase, or from ApiClient through
 * TicketLoadTask when the "from" extra is 1; that task stores them and reloads the list, and
 * either way setupPager builds a TicketPagerAdapter over the shared tickets list. The click
 * handlers find card parts again through string tags built from the ticket id or code, on the page
 * named by currentPage, while QR bitmaps arrive later through onBitmapLoaded. Sharing runs
 * showSendDialog, then SaveQrcodeTask writes a snapshot of the front to a temp PNG, and sendTicket
 * holds the choice in pendingSendType until both the path and the bytes exist.
 */
package cn.elvetro.manga.md.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.ImageLoader;
import cn.elvetro.manga.logic.MangaLauncher;
import cn.elvetro.manga.logic.ReaderListeners;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.logic.Ticket;
import cn.elvetro.manga.logic.TicketDatabase;
import cn.elvetro.manga.logic.TicketListResult;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.dialog.ShareTicketDialog;
import cn.elvetro.manga.md.image.ShareHelper;
import cn.elvetro.manga.md.stat.ShareTicketEvent;
import cn.elvetro.manga.md.unread.UnreadCount;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.manga.ui.Rotate3dAnimation;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.DateFormatter;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.wbk.ui.R;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class ActivityUserTicketDetail
        extends BukaTranslucentActivity
        implements ImageLoader.LoadCallback, ReaderListeners.BaseListener {

    /**
     * Taken from the session in readIntentExtras, not from the intent; it keys the database and
     * network queries.
     */
    private int userId;
    private int comicShowId;
    /**
     * Value of the "from" extra; 1 loads from the network, any other value loads from the local
     * database.
     */
    private int fromSource;
    private TicketDatabase ticketDb;

    private Toolbar toolbar;
    private ViewPager ticketPager;
    private TextView pageNumberText;
    private ProgressBar syncProgressBar;
    private TextView syncResultText;

    /**
     * Shared by the adapter, the click handlers and the tasks; it stays null until the first load
     * assigns it, and it is replaced wholesale after a network sync.
     */
    private List<Ticket> tickets;

    /**
     * The QR and logo sizes depend on the screen, so they are measured once, on the first card
     * bound, and reused for every later card.
     */
    private boolean firstBind = true;

    /**
     * Pages removed by destroyItem wait here so instantiateItem can rebind them instead of
     * inflating a new layout.
     */
    private LinkedList<View> recycledViews = new LinkedList<>();

    /**
     * Shared by every card's buttons; each case finds the current card's parts through tags built
     * from tickets.get(currentPage).id, so currentPage must match the visible page.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_ticket_detail:
                    // The button is disabled until the front is shown again, which blocks repeated
                    // taps while the flip runs.
                    setDetailEnabled(false);
                    flipCard(false);
                    break;
                case R.id.tv_commic_show:
                    RelativeLayout ticketsLayout = (RelativeLayout) ticketPager.findViewWithTag("layout_back_" + tickets.get(currentPage).id);
                    // Acts only while the back side is showing and the show's rating field is
                    // positive; that rating is what gets passed to openManga.
                    if (ticketsLayout.getVisibility() == View.VISIBLE && tickets.get(currentPage).comicShow.rating > 0) {
                        MangaLauncher.openManga(ActivityUserTicketDetail.this, 0, tickets.get(currentPage).comicShow.rating, ReferConstants.REFER_TICKET_DETAIL, "");
                    }
                    break;
                case R.id.tv_ticket_qrcode:
                    setQrcodeEnabled(false);
                    flipCard(true);
                    break;
                case R.id.tv_ticket_send:
                    // Sharing is offered only while the front is visible, because the shared image
                    // is a snapshot of the front view.
                    RelativeLayout layout = (RelativeLayout) ticketPager.findViewWithTag("layout_front_" + tickets.get(currentPage).id);
                    if (layout.getVisibility() == View.VISIBLE) {
                        showSendDialog();
                    }
                    break;
            }
        }
    };

    /**
     * Pixel sizes set on the first bind: qrcodeSize is passed to the QR loader and logoSize is one
     * sixth of it.
     */
    private int qrcodeSize;
    private int logoSize;
    private ImageLoader qrCodeManager;
    private TicketPagerAdapter pagerAdapter;
    private TicketLoadTask loadTask;

    private ShareTicketDialog sendDialog;
    /**
     * Set on the background thread by SaveQrcodeTask; sendTicket treats a null path or null bytes
     * as "not ready yet".
     */
    String qrcodePath = null;
    /**
     * 0 means no share is waiting; otherwise it holds sendTypeImage or sendTypeQrcode until the
     * save finishes.
     */
    int pendingSendType = 0;
    private Bitmap qrcodeBitmap = null;
    private byte[] qrcodeBytes = null;
    /**
     * Index of the page last reported by onPageSelected; it starts at 0, which matches the pager's
     * first page.
     */
    private int currentPage;
    /**
     * Both are final with constant initializers, which lets sendTicket use them as switch case
     * labels.
     */
    public final int sendTypeImage = 10;
    public final int sendTypeQrcode = 11;

    /**
     * "key_order" is later compared with Ticket.orderId, not used as a page index;
     * findTicketPosition turns it into a position.
     */
    public static void start(Context context, int comicShowId, int from, int index) {
        Intent intent = new Intent(context, ActivityUserTicketDetail.class);
        intent.putExtra("comic_show_id", comicShowId);
        intent.putExtra("from", from);
        intent.putExtra("key_order", index);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_user_ticket_detail);
        // setContentView has already run, but finish plus return keep every later step from
        // touching views or data without a logged-in user.
        if (!UserSession.getInstance().isLoggedIn()) {
            finish();
            return;
        }
        // Must run first, because it creates ticketDb and qrCodeManager and sets userId, and all
        // the following steps read them.
        readIntentExtras();
        initToolbar();
        initViews();
        adjustBrightness();
        loadTickets();
        UnreadCount.getInstance().setUpdateFlag(this, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing here makes isOpen false, which TicketLoadTask checks before writing results that
        // arrive after the activity is gone.
        if (ticketDb != null) {
            ticketDb.close();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatReporter.onActivityStopped(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatReporter.onActivityStarted(this);
    }

    /**
     * Looks up the back side's QR button by its tag, so it works only while the current card is
     * attached to the pager.
     */
    private void setQrcodeEnabled(boolean enabled) {
        TextView qrcode = (TextView) ticketPager.findViewWithTag("layout_back_qrcode_" + tickets.get(currentPage).id);
        qrcode.setEnabled(enabled);
    }

    private void setDetailEnabled(boolean enabled) {
        TextView detail = (TextView) ticketPager.findViewWithTag("layout_front_detail_" + tickets.get(currentPage).id);
        detail.setEnabled(enabled);
    }

    /**
     * Captures the current card's front as a PNG file and byte array for sharing, then replays a
     * share choice the user made while it was still running.
     */
    private class SaveQrcodeTask extends BaseAsyncTask<Void, Void, Boolean> {
        private Bitmap snapshot;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The front view is looked up and drawn on the UI thread; only the copy is used later.
            Bitmap bitmap = getFrontQrcodeBitmap(currentPage);
            // The drawing cache belongs to the view and can be rebuilt later, so an immutable
            // ARGB_8888 copy is taken; a null bitmap (card not attached) leads to a false result.
            snapshot = bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The path is set before the write, so after a failed write qrcodePath is non-null but
            // qrcodeBytes is still null from showSendDialog, and sendTicket keeps waiting.
            qrcodePath = createQrcodeFilePath();
            if (snapshot == null || !writePngFile(snapshot, qrcodePath)) {
                return false;
            }
            qrcodeBitmap = snapshot;
            qrcodeBytes = bitmapToPng(qrcodeBitmap, false);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // If the user picked a target before this finished, onPageChanged left the choice
                // in pendingSendType; it is sent now and then cleared.
                if (pendingSendType != 0) {
                    sendTicket(pendingSendType);
                    pendingSendType = 0;
                }
            } else {
                Toast.makeText(ActivityUserTicketDetail.this, getString(R.string.user_ticket_detail_qrcode_null), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private String createQrcodeFilePath() {
        // The name is built from the time down to the second, so two saves within the same second
        // get the same file name and the second write replaces the first.
        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String fileName = df.format(new Date()).toString() + ".png";
        return AppPaths.getTempDir() + fileName;
    }

    /**
     * PNG is lossless, so the quality argument has no effect. Callers pass false for the
     * front snapshot, because qrcodeBitmap keeps it.
     */
    private byte[] bitmapToPng(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        // The recycle happens only after compress has written all bytes to the stream, so the
        // returned array is unaffected.
        if (needRecycle) {
            bitmap.recycle();
        }
        byte[] bytes = outputStream.toByteArray();
        try {
            outputStream.close();
        } catch (Exception e) {
        }
        return bytes;
    }

    /**
     * Makes sure the parent directory exists, then writes the PNG. Returns false on any
     * IOException, including a FileNotFoundException from opening the file, and the finally block
     * closes the stream even if compress throws.
     */
    private boolean writePngFile(Bitmap bitmap, String imagePath) {
        FileUtils.ensureParentDirExists(imagePath);
        try {
            FileOutputStream fos = new FileOutputStream(imagePath);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
                fos.flush();
            } finally {
                fos.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private boolean saveQrcodeImage(int position, String imagePath) {
        boolean result = false;
        Bitmap bitmap = getFrontQrcodeBitmap(position);
        if (bitmap != null) {
            FileUtils.ensureParentDirExists(imagePath);
            try {
                FileOutputStream fos = new FileOutputStream(imagePath);
                if (null != fos) {
                    try {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                }
                result = true;
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
        }
        return result;
    }

    /**
     * Returns null for a position outside tickets or when that card's front is not currently
     * attached to the pager, because findViewWithTag searches only attached views.
     */
    private Bitmap getFrontQrcodeBitmap(int position) {
        Bitmap bitmap = null;
        if (position >= 0 && position < tickets.size()) {
            View frontView = ticketPager.findViewWithTag("layout_front_" + tickets.get(position).id);
            if (frontView != null) {
                // Drawing-cache capture must be turned on before getDrawingCache returns a bitmap;
                // it is left on afterwards.
                frontView.setDrawingCacheEnabled(true);
                bitmap = frontView.getDrawingCache();
            }
        }
        return bitmap;
    }

    private void showSendDialog() {
        if (sendDialog == null) {
            sendDialog = new ShareTicketDialog(this);
            sendDialog.setShareListener(this);
        }
        sendDialog.show();

        // Clearing the bytes keeps a snapshot of an earlier card from being shared before the new
        // save completes.
        qrcodeBytes = null;
        new SaveQrcodeTask().execute(new Void[0]);
    }

    /**
     * Flips the current card in two 200 ms halves. The side that starts visible turns 90 degrees
     * away, the sides swap visibility at the edge-on point, and the other side turns the rest of
     * the way in, so the whole flip takes 400 ms.
     */
    private void flipCard(final boolean showFront) {
        final RelativeLayout frontView = (RelativeLayout) ticketPager.findViewWithTag("layout_front_" + tickets.get(currentPage).id);
        final RelativeLayout backView = (RelativeLayout) ticketPager.findViewWithTag("layout_back_" + tickets.get(currentPage).id);

        // The side about to appear is hidden first, so only the outgoing side is drawn during the
        // first half.
        if (showFront) {
            frontView.setVisibility(View.GONE);
        } else {
            backView.setVisibility(View.GONE);
        }

        // Both halves pivot on the front layout's center, measured from its current size.
        final float centerX = frontView.getWidth() / 2.0f;
        final float centerY = frontView.getHeight() / 2.0f;

        Rotate3dAnimation rotation;
        final Rotate3dAnimation rotate;
        if (showFront) {
            // Going to the front starts from the back at 360 degrees and stops at 270, then brings
            // the front in from 90 to 0; going to the back mirrors this with 0 to 90 and then 270
            // to 360.
            rotation = new Rotate3dAnimation(360, 270, centerX, centerY, 600f, true);
            rotate = new Rotate3dAnimation(90, 0, centerX, centerY, 600f, false);
        } else {
            rotation = new Rotate3dAnimation(0, 90, centerX, centerY, 600f, true);
            rotate = new Rotate3dAnimation(270, 360, centerX, centerY, 600f, false);
        }

        rotation.setDuration(200);
        rotate.setDuration(200);

        rotation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The second half can start only after the visibility swap, and the button
                // disabled by the click handler is enabled again here, once its own side is back
                // on screen.
                if (showFront) {
                    backView.setVisibility(View.GONE);
                    frontView.setVisibility(View.VISIBLE);
                    setDetailEnabled(true);
                    frontView.startAnimation(rotate);
                } else {
                    frontView.setVisibility(View.GONE);
                    backView.setVisibility(View.VISIBLE);
                    setQrcodeEnabled(true);
                    backView.startAnimation(rotate);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        if (showFront) {
            backView.startAnimation(rotation);
        } else {
            frontView.startAnimation(rotation);
        }
    }

    /**
     * Shares the saved snapshot or, if the save task has not filled both qrcodePath and
     * qrcodeBytes, stores the type for SaveQrcodeTask.onPostExecute to send later.
     */
    private void sendTicket(int type) {
        if (qrcodePath == null || qrcodeBytes == null) {
            // Image not saved yet; the save task sends once it finishes
            pendingSendType = type;
        } else {
            int targetType = 0;
            switch (type) {
                case sendTypeImage:
                    // The image type shares the file path, while the QR type below also passes the
                    // PNG bytes; the number reported as targetType is 1 and 3 respectively.
                    ShareHelper.shareToQQByType(this, "", "", "", qrcodePath, 5);
                    targetType = 1;
                    break;
                case sendTypeQrcode:
                    ShareHelper.shareToWeixin(this, "", "", "", qrcodePath, null, qrcodeBytes, null, 12, false);
                    targetType = 3;
                    break;
            }
            int uId = UserSession.getInstance().getUserInfo().getUserId();
            // The statistics event reads the pager's current item for the ticket and show ids,
            // falling back to 0 for both when the index is out of range.
            int currentItem = ticketPager.getCurrentItem();
            int ticketId = 0;
            int comicShowId = 0;
            if (currentItem >= 0 && currentItem < tickets.size()) {
                Ticket ticket = tickets.get(currentItem);
                comicShowId = ticket.comicShow.id;
                ticketId = ticket.id;
            }
            new ShareTicketEvent(uId, comicShowId, ticketId, targetType).send();
        }
    }

    /**
     * Called by ShareTicketDialog, which this activity registers as its share listener: choice 0
     * sends as an image and choice 1 as a QR code; other positions do nothing.
     */
    @Override
    public void onPageChanged(int position) {
        switch (position) {
            case 0:
                sendDialog.dismiss();
                sendTicket(sendTypeImage);
                break;
            case 1:
                sendDialog.dismiss();
                sendTicket(sendTypeQrcode);
                break;
        }
    }

    private void loadTickets() {
        if (fromSource == 1) {
            fetchTicketsRemote();
        } else {
            // The local path shows only tickets for the requested show; an empty result shows the
            // "not bought" message through code 301.
            tickets = ticketDb.getUserShowTickets(userId, comicShowId);

            if (tickets == null || tickets.size() == 0) {
                showSyncResult(301);
            } else {
                pageNumberText.setVisibility(View.VISIBLE);
                pageNumberText.setText(getString(R.string.user_ticket_detail_pos, 1, tickets.size()));
            }
            // Runs even with no tickets, which gives the pager an adapter with zero pages.
            setupPager();
        }
    }

    private void fetchTicketsRemote() {
        String userCode = UserSession.getInstance().getUserInfo().getToken();
        loadTask = new TicketLoadTask(userId, userCode);
        // The token and user id are read now and copied into the task, so a session change after
        // this point does not affect the request.
        loadTask.executeTask(new Void[0]);
    }

    private void readIntentExtras() {
        userId = UserSession.getInstance().getUserInfo().getUserId();
        fromSource = getIntent().getIntExtra("from", 0);
        comicShowId = getIntent().getIntExtra("comic_show_id", -1);
        // Defaults to 0 when the extra is missing; if no ticket has that orderId, the pager stays
        // on its first page.
        ticketIndex = getIntent().getIntExtra("key_order", 0);
        qrCodeManager = new ImageLoader();
        // Registers this activity as the loader's callback, so decoded QR bitmaps arrive through
        // onBitmapLoaded.
        qrCodeManager.configure(3, this);
        ticketDb = new TicketDatabase(this);
    }

    private int ticketIndex;
    private int initialPosition;

    /**
     * Can run more than once, after a local load and again after a network sync, and builds a
     * fresh adapter over the current tickets list each time.
     */
    private void setupPager() {
        pagerAdapter = new TicketPagerAdapter();
        ticketPager.setAdapter(pagerAdapter);
        ticketPager.setPageMargin((int) getResources().getDimension(R.dimen.ticket_page_margin));
        // The listener is added before setCurrentItem, so the jump to the initial position also
        // updates currentPage and the page counter.
        ticketPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                pageNumberText.setText(getString(R.string.user_ticket_detail_pos, (position + 1), tickets.size()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        initialPosition = findTicketPosition(ticketIndex);
        if (initialPosition >= 0 && initialPosition < pagerAdapter.getCount()) {
            ticketPager.setCurrentItem(initialPosition);
        }
    }

    /**
     * Linear search by orderId; for example, with orderIds 7, 3, 9 and key 3 it returns 1, and
     * with key 5 it returns -1. It also returns -1 for a null or empty list.
     */
    private int findTicketPosition(int key) {
        if (tickets == null || tickets.size() == 0) {
            return -1;
        }
        int i = 0;
        while (i < tickets.size()) {
            if (tickets.get(i).orderId == key) {
                return i;
            }
            i++;
        }
        return -1;
    }

    private void initViews() {
        syncProgressBar = (ProgressBar) findViewById(R.id.sync_progressBar);
        syncResultText = (TextView) findViewById(R.id.sync_result);
        ticketPager = (ViewPager) findViewById(R.id.vp_ticket);
        pageNumberText = (TextView) findViewById(R.id.tv_ticket_number);
        // Hidden until a load produces tickets; loadTickets or TicketLoadTask makes it visible
        // again.
        pageNumberText.setVisibility(View.GONE);
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Between 08:00 and 19:59 local time, if the database reports a valid ticket for today's
     * "yyyy-MM-dd" date, the window's brightness is set to full (1.0); outside those hours nothing
     * changes.
     */
    private void adjustBrightness() {
        Calendar calendar = Calendar.getInstance();
        int nowHour = calendar.get(Calendar.HOUR_OF_DAY);

        if (nowHour >= 8 && nowHour < 20) {
            Date now = calendar.getTime();
            // In onCreate the database already exists because readIntentExtras ran first; this
            // only covers a call made without that step.
            if (ticketDb == null) {
                ticketDb = new TicketDatabase(this);
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String nowDate = format.format(now);
            if (ticketDb.hasValidTicket(userId, nowDate)) {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.screenBrightness = 1.0f;
                getWindow().setAttributes(params);
            }
        }
    }

    /**
     * Fetches all of the user's tickets from ApiClient on a background thread, stores them in
     * ticketDb, and rebuilds the pager from the stored list.
     */
    class TicketLoadTask extends BaseAsyncTask<Void, Void, TicketListResult> {
        private int userId;
        private String userCode;

        public TicketLoadTask(int userId, String userCode) {
            this.userId = userId;
            this.userCode = userCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner replaces the message only when a list exists and is empty, so an already
            // shown deck is not covered during a refresh.
            if (syncProgressBar != null && syncResultText != null && tickets != null && tickets.isEmpty()) {
                syncResultText.setVisibility(View.GONE);
                syncProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected TicketListResult doInBackground(Void... params) {
            // A null result is treated in onPostExecute as a network error (code -1).
            TicketListResult result = new ApiClient().getUserTicket(userId, userCode);
            return result;
        }

        @Override
        protected void onPostExecute(TicketListResult result) {
            super.onPostExecute(result);

            if (syncProgressBar != null && tickets != null && tickets.isEmpty()) {
                syncProgressBar.setVisibility(View.GONE);
            }

            if (result == null) {
                showSyncResult(-1);
            } else {
                if (result.code == 0) {
                    if (qrCodeManager != null) {
                        // Cached QR bitmaps are keyed by ticket code and are dropped before the
                        // new list is bound, so fresh data redraws its codes.
                        qrCodeManager.clearCache();
                    }
                    if (ticketDb != null && ticketDb.isOpen() && result.tickets != null) {
                        ticketDb.saveTickets(result.tickets);
                        // The list is reloaded from the database by user only, so after a sync the
                        // deck holds all of the user's tickets rather than only those of
                        // comicShowId.
                        tickets = ticketDb.getUserTickets(userId);
                        pageNumberText.setVisibility(View.VISIBLE);
                        pageNumberText.setText("1/" + tickets.size());
                        setupPager();
                    }
                }
                // Runs for every non-null result; with tickets present it shows the pager, and
                // with none it picks the message from the code.
                showSyncResult(result.code);
            }
            LoginExpiredHandler.handleErrorResult(ActivityUserTicketDetail.this, result);
        }
    }

    /**
     * Only an empty or null list shows a message: -1 means a network error, 301 means nothing
     * bought, 0 means no tickets, and any other code is formatted into the generic error text.
     * With tickets it shows the pager instead.
     */
    private void showSyncResult(int code) {
        if (syncResultText != null) {
            if (tickets == null || tickets.isEmpty()) {
                ticketPager.setVisibility(View.GONE);
                syncResultText.setVisibility(View.VISIBLE);
                pageNumberText.setVisibility(View.GONE);
                switch (code) {
                    case -1:
                        syncResultText.setText(R.string.syncTicketNetworkError);
                        break;
                    case 301:
                        syncResultText.setText(R.string.syncTicketNotBuy);
                        break;
                    case 0:
                        syncResultText.setText(R.string.syncTicketNull);
                        break;
                    default:
                        syncResultText.setText(String.format(getString(R.string.syncTicketError), code));
                        break;
                }
            } else {
                ticketPager.setVisibility(View.VISIBLE);
                syncResultText.setVisibility(View.GONE);
                pageNumberText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * key is the ticket code used as the load key in instantiateItem; if that card was detached or
     * recycled before the bitmap arrived, the lookup finds nothing and the bitmap is neither
     * cached nor shown.
     */
    @Override
    public void onBitmapLoaded(String key, Bitmap bitmap) {
        ImageView qrcodeImage = (ImageView) ticketPager.findViewWithTag("qrcode_image_" + key);
        ImageView qrcodeLogoImage = (ImageView) ticketPager.findViewWithTag("qrcode_logo_image_" + key);
        if (bitmap != null && qrcodeImage != null && qrCodeManager != null) {
            qrCodeManager.putCache(key, bitmap);
            qrcodeImage.setImageBitmap(bitmap);
            if (qrcodeLogoImage != null) {
                qrcodeLogoImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds one page per ticket, recycling detached page views through recycledViews, and tags
     * each page's parts so the handlers can find them by ticket id or code.
     */
    class TicketPagerAdapter extends PagerAdapter {

        @Override
        public float getPageWidth(int position) {
            // Each page takes 99% of the pager's width, on top of the page margin set in
            // setupPager.
            return 0.99f;
        }

        @Override
        public int getCount() {
            return tickets == null ? 0 : tickets.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            // instantiateItem returns the page view itself as its key object, so identity
            // comparison is enough.
            return v == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Ticket aTicket = tickets.get(position);
            View holderView;
            TicketViewHolder holder;

            // New pages are inflated only when no recycled view is waiting; a reused view keeps
            // its holder in its tag.
            if (recycledViews.size() == 0) {
                holderView = LayoutInflater.from(ActivityUserTicketDetail.this).inflate(R.layout.user_ticket_detail_item, container, false);

                holder = new TicketViewHolder();
                holder.frontLayout = (RelativeLayout) holderView.findViewById(R.id.rl_item_front);
                holder.titleText = (TextView) holderView.findViewById(R.id.tv_ticket_title);
                holder.timeText = (TextView) holderView.findViewById(R.id.tv_ticket_time);
                holder.extraFrontText = (TextView) holderView.findViewById(R.id.tv_ticket_extra_front);
                holder.sendButton = (TextView) holderView.findViewById(R.id.tv_ticket_send);
                holder.detailButton = (TextView) holderView.findViewById(R.id.tv_ticket_detail);
                holder.numberText = (TextView) holderView.findViewById(R.id.tv_ticket_num);
                holder.qrcodeImage = (ImageView) holderView.findViewById(R.id.iv_ticket_qrcode);
                holder.qrcodeLogoImage = (ImageView) holderView.findViewById(R.id.iv_ticket_qrcode_logo);
                holder.frontTopLayout = (LinearLayout) holderView.findViewById(R.id.ll_front_top);
                holder.frontBottomLayout = (RelativeLayout) holderView.findViewById(R.id.rl_front_bottom);
                holder.backLayout = (RelativeLayout) holderView.findViewById(R.id.rl_item_back);
                holder.useTimeText = (TextView) holderView.findViewById(R.id.tv_ticket_usetime);
                holder.extraLayout = (LinearLayout) holderView.findViewById(R.id.ll_ticket_extra);
                holder.extraText = (TextView) holderView.findViewById(R.id.tv_ticket_extra);
                holder.addressText = (TextView) holderView.findViewById(R.id.tv_ticket_address);
                holder.subwayText = (TextView) holderView.findViewById(R.id.tv_ticket_subway);
                holder.busText = (TextView) holderView.findViewById(R.id.tv_ticket_bus);
                holder.codeText = (TextView) holderView.findViewById(R.id.tv_ticket_code);
                holder.showNameText = (TextView) holderView.findViewById(R.id.tv_commic_show);
                holder.qrcodeButton = (TextView) holderView.findViewById(R.id.tv_ticket_qrcode);
                holderView.setTag(holder);
            } else {
                holderView = recycledViews.removeFirst();
                holder = (TicketViewHolder) holderView.getTag();
            }

            // Every field and tag is reset here because a recycled view still carries the previous
            // ticket's state; each card starts front-side up.
            holder.frontLayout.setTag("layout_front_" + aTicket.id);
            holder.frontLayout.setVisibility(View.VISIBLE);
            holder.backLayout.setVisibility(View.GONE);
            holder.titleText.setText(aTicket.comicShow.title);
            holder.timeText.setText(DateFormatter.formatDateRange(aTicket.getStartTime(), aTicket.getEndTime()));
            holder.numberText.setText(String.valueOf(aTicket.id));

            if (firstBind) {
                // A measure spec of 0 is UNSPECIFIED, so these give the natural heights of the top
                // and bottom blocks before layout.
                holder.frontTopLayout.measure(0, 0);
                holder.frontBottomLayout.measure(0, 0);
                int topHeight = holder.frontTopLayout.getMeasuredHeight();
                int bottomHeight = holder.frontBottomLayout.getMeasuredHeight();
                int screenHeight = getResources().getDisplayMetrics().heightPixels;
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                int statusAndToolbarHeight = DisplayUtil.dipToPx(203.0F, ActivityUserTicketDetail.this);
                int horizontalMargin = DisplayUtil.dipToPx(60.0F, ActivityUserTicketDetail.this);
                screenWidth -= horizontalMargin;
                // For example, on a 1080 x 1920 screen where the two dip values come to 609 and
                // 180 px, with blocks 300 and 200 px tall: the width is 900 and the height 1920 -
                // 609 - 300 - 200 = 811, so qrcodeSize is 811 and logoSize is 135.
                int height = screenHeight - statusAndToolbarHeight - topHeight - bottomHeight;
                qrcodeSize = height > screenWidth ? screenWidth : height;
                logoSize = qrcodeSize / 6;
                firstBind = false;
            }

            holder.qrcodeImage.setTag("qrcode_image_" + aTicket.code);
            ViewGroup.LayoutParams lp = holder.qrcodeLogoImage.getLayoutParams();
            lp.height = logoSize;
            lp.width = logoSize;
            holder.qrcodeLogoImage.setLayoutParams(lp);
            holder.qrcodeLogoImage.setTag("qrcode_logo_image_" + aTicket.code);

            // The logo overlay is shown only together with a QR bitmap; on a cache miss both are
            // cleared and onBitmapLoaded fills them when the load finishes.
            Bitmap bitmap = qrCodeManager.getCached(aTicket.code);
            if (bitmap != null) {
                holder.qrcodeImage.setImageBitmap(bitmap);
                holder.qrcodeLogoImage.setVisibility(View.VISIBLE);
            } else {
                holder.qrcodeImage.setImageBitmap(null);
                holder.qrcodeLogoImage.setVisibility(View.GONE);
                // Grey QR code for tickets that can no longer be used
                final int color = aTicket.useStatus != 0 ? 0xFFBFBFBF : 0xFF000000;
                // The cache and tag key is the bare ticket code, but the encoded content is the
                // code followed by the zero-padded id.
                String code = buildTicketCode(aTicket.id, aTicket.code);
                qrCodeManager.load(aTicket.code, code, qrcodeSize, color);
            }

            // The listener is cleared first so a recycled card cannot keep the send action; only
            // status 0 attaches it again.
            holder.sendButton.setOnClickListener(null);
            // Statuses 1, 3 and 2 each show their own red label and are not clickable; any other
            // status keeps the previous text.
            if (aTicket.useStatus == 1) {
                holder.sendButton.setText(getString(R.string.ticketUsed));
                holder.sendButton.setTextColor(getResources().getColor(R.color.text_red));
            } else if (aTicket.useStatus == 3) {
                holder.sendButton.setText(getString(R.string.ticketOutDate));
                holder.sendButton.setTextColor(getResources().getColor(R.color.text_red));
            } else if (aTicket.useStatus == 2) {
                holder.sendButton.setText(getString(R.string.ticketOutUse));
                holder.sendButton.setTextColor(getResources().getColor(R.color.text_red));
            } else if (aTicket.useStatus == 0) {
                holder.sendButton.setText(getString(R.string.user_ticket_detail_send));
                holder.sendButton.setTextColor(getResources().getColor(R.color.text_blue));
                holder.sendButton.setOnClickListener(itemClickListener);
            }

            holder.detailButton.setTag("layout_front_detail_" + aTicket.id);
            holder.detailButton.setEnabled(true);
            holder.detailButton.setOnClickListener(itemClickListener);
            holder.backLayout.setTag("layout_back_" + aTicket.id);
            holder.useTimeText.setText(DateFormatter.formatDateRange(aTicket.getStartTime(), aTicket.getEndTime()));
            // A missing extra, an empty string and the literal text "null" are all treated as no
            // extra, which hides it on both sides.
            if (aTicket.extra == null || "".equals(aTicket.extra) || "null".equals(aTicket.extra)) {
                holder.extraLayout.setVisibility(View.GONE);
                holder.extraFrontText.setVisibility(View.GONE);
            } else {
                holder.extraLayout.setVisibility(View.VISIBLE);
                holder.extraText.setText(aTicket.extra);
                holder.extraFrontText.setVisibility(View.VISIBLE);
                holder.extraFrontText.setText(aTicket.extra);
            }
            // The back-side text fields are filled from the show's intro, category and url fields
            // and the ticket's code.
            holder.addressText.setText(aTicket.comicShow.intro);
            holder.subwayText.setText(aTicket.comicShow.category);
            holder.busText.setText(aTicket.comicShow.url);
            holder.codeText.setText(aTicket.code);

            holder.showNameText.setOnClickListener(itemClickListener);
            holder.qrcodeButton.setTag("layout_back_qrcode_" + aTicket.id);
            holder.qrcodeButton.setOnClickListener(itemClickListener);

            container.addView(holderView);
            return holderView;
        }

        /**
         * The removed view is kept for reuse rather than dropped; instantiateItem takes views from
         * the front of the list.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            recycledViews.add(view);
        }
    }

    /**
     * Appends the id padded to ten digits; for example, code "AB" with id 42 gives "AB0000000042".
     */
    private String buildTicketCode(int id, String code) {
        StringBuilder sb = new StringBuilder();
        sb.append(code);
        sb.append(String.format("%010d", id));
        return sb.toString();
    }

    private final int maxQrcodeSize = 150;

    /**
     * Holds the lookups for one inflated page, stored in the page view's tag so a recycled page
     * skips findViewById; fields up to frontBottomLayout belong to the front side, and the rest to
     * the back side.
     */
    class TicketViewHolder {
        RelativeLayout frontLayout;
        TextView titleText;
        TextView timeText;
        TextView extraFrontText;
        TextView sendButton;
        TextView detailButton;
        ImageView qrcodeImage;
        ImageView qrcodeLogoImage;
        TextView numberText;
        LinearLayout frontTopLayout;
        RelativeLayout frontBottomLayout;

        RelativeLayout backLayout;
        TextView useTimeText;
        LinearLayout extraLayout;
        TextView extraText;
        TextView addressText;
        TextView subwayText;
        TextView busText;
        TextView codeText;
        TextView showNameText;
        TextView qrcodeButton;
    }
}
