/*
 * Checks that under a plain Application, initVerType reads the app manifest and reports the build
 * as not official, which is the phone build.
 */
package cn.elvetro.manga.logic;

import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VersionTypeTest {
    @Test
    public void manifestMakesThePhoneBuild() {
        VersionType.initVerType(RuntimeEnvironment.getApplication());
        assertFalse(VersionType.isOfficialVersion());
    }
}
