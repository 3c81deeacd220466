/*
 * Builds this settings screen from the network preferences XML resource as soon as the fragment is
 * created.
 */
package cn.elvetro.manga.ui.hd;

import android.os.Bundle;

import cn.elvetro.manga.ui.R;

public class FragmentNetworkPreference extends BukaHDBasePreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.hd_preference_network);
    }
}
