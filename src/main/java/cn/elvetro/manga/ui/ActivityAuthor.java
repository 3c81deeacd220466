/*
 * Shows search results for one author name: the toolbar title is built from the searchResTitle
 * string, and a FragmentSearchResult runs the search for that name.
 */
package cn.elvetro.manga.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.md.fragment.FragmentSearchResult;

public class ActivityAuthor extends BukaTranslucentFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_author);

        String author = getIntent().getStringExtra("author");
        // A missing extra becomes an empty string, so the title and the search still receive a
        // string.
        if (author == null)
            author = "";

        ((Toolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.title)).setText(getString(R.string.searchResTitle, author));

        // After the activity is recreated, the fragment manager has already restored the fragment,
        // so a new one is added only when none exists under its tag.
        if (getSupportFragmentManager().findFragmentByTag(FragmentSearchResult.TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, FragmentSearchResult.newInstance(author, 1, false, ReferConstants.SEARCH_AUTHOR, author), FragmentSearchResult.TAG)
                    .commit();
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
}
