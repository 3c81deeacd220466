/*
 * Star-rating dialog for a single comic id. It starts from the locally stored rating, snaps each
 * change the user makes to a whole star no lower than 1, and on confirm reports a changed score
 * from a background thread and saves it locally. Cancel and confirm both close the dialog.
 */
package cn.elvetro.manga.md.dialog;

import cn.elvetro.manga.ui.NoFrameDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.RatingPreferences;
import cn.elvetro.wbk.ui.R;

public class RateDialog extends NoFrameDialog {

    private int comicId;
    private RatingBar ratingBar;
    private TextView cancelTv;
    private TextView confirmTv;
    private int score;
    private int selectedScore;
    /**
     * The thread is kept so that confirm can tell whether an earlier submit is still running.
     */
    private Thread submitThread;

    private RatingBar.OnRatingBarChangeListener ratingListener=new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

            // Example: 2.6 rounds to 3, and 0.3 rounds to 0, which is then raised to 1. Setting
            // the rounded value back can call this method again, but rounding a whole number
            // returns the same value, so the change settles.
            selectedScore=Math.round(rating);
            if(selectedScore<1)selectedScore=1;
            ratingBar.setRating(selectedScore);
        }
    };

    public RateDialog(Context context,int mid) {
        super(context);
        this.comicId=mid;
    }

    private void bindListeners() {
        cancelTv.setOnClickListener(clickListener);
        confirmTv.setOnClickListener(clickListener);
        ratingBar.setOnRatingBarChangeListener(ratingListener);
    }

    /**
     * The task copies the id and both scores when confirm is pressed, so later changes to the
     * dialog's fields cannot reach a running submit.
     */
    private class SubmitScoreTask implements Runnable {
        private int comicId;
        private int oldScore;
        private int newScore;

        public SubmitScoreTask(int comicId, int oldScore,int newScore) {
            this.comicId = comicId;
            this.oldScore=oldScore;
            this.newScore=newScore;
        }

        @Override
        public void run() {
            ApiClient client = new ApiClient();
            client.reportMangaRate(comicId, oldScore, newScore);
        }
    };

    private View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_cancel:

                    dismiss();
                    break;
                case R.id.tv_confirm:

                    // selectedScore stays 0 until the user moves the bar, because the stored
                    // rating is set before the listener is attached. Confirming without touching
                    // the bar therefore just dismisses.
                    if(selectedScore>0) {
                        // While a previous submit thread is alive, this confirm shows no toast and
                        // sends nothing.
                        if (submitThread == null || !submitThread.isAlive()) {
                            Toast.makeText(getContext(), R.string.rateSuccess, Toast.LENGTH_SHORT).show();
                            // If the chosen score equals the stored one, for example 4 and 4, the
                            // success toast still shows but no request is sent.
                            if(score!=selectedScore) {
                                submitThread = new Thread(new SubmitScoreTask(comicId, score, selectedScore));
                                submitThread.start();

                                // The local rating is saved right after the thread starts, without
                                // waiting for the network call to finish.
                                RatingPreferences.getInstance().setRating(getContext(), comicId, selectedScore);
                            }
                        }
                    }
                    dismiss();
                    break;
            }
        }
    };

    private void findViews() {
        ratingBar=(RatingBar)findViewById(R.id.ratingBar_my_score);
        cancelTv=(TextView)findViewById(R.id.tv_cancel);
        confirmTv=(TextView)findViewById(R.id.tv_confirm);

        // The stored score becomes the "old" value in a later report and the bar's starting
        // position.
        score = RatingPreferences.getInstance().getRating(getContext(), comicId);
        ratingBar.setRating(score);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rate_star);
        findViews();
        bindListeners();
    }
}
