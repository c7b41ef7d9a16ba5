/*
 * Feeds the main screen's pager two fragments: position 0 gets the scanner page, every other
 * position the bond page.
 */
package config.bluelino.lintech.com.bluelinoconfig;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The main screen's two pages: the scan tab (0) and the paired tab (1).
 */
public class PagerAdapter extends FragmentPagerAdapter {
    /**
     * Both fragments are made once with the adapter, so each getItem call hands back the same
     * instance.
     */
    private final ScannerFragment scannerFragment=new ScannerFragment();
    private final BondFragment bondFragment=new BondFragment();

    public PagerAdapter(FragmentManager fm){
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if(position==0){
            return scannerFragment;
        }
        return bondFragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
