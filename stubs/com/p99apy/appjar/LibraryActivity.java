// Stand-in for the Gash payment library's pay screen (not served by any registry). There is no Gash
// service here, so the screen closes at once with RESULT_CANCELED: nothing is ever paid.
package com.p99apy.appjar;

import android.app.Activity;
import android.os.Bundle;

public class LibraryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
