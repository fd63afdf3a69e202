/*
 * Base fragment for screens hosted by a NavigationStackSwitcher, which sets and clears its
 * switcher reference. Push and pop act on whichever stack contains this fragment, and the four
 * empty hooks are called by the switcher around hiding and showing.
 */
package com.BelroVia.NavigationStackSwitcher;

import android.support.v4.app.Fragment;

public class NavigationStackFragment extends Fragment {
    private NavigationStackSwitcher mNavigationStackSwitcher;

    public void nss_setNavigationStackSwitcher(NavigationStackSwitcher nss) {
        mNavigationStackSwitcher = nss;
    }

    public NavigationStackSwitcher nss_getNavigationStackSwitcher() {
        return mNavigationStackSwitcher;
    }

    public void nss_pushFragment(Fragment f) {
        // Needs a switcher to be set; if this fragment is in no stack the index is -1 and the push
        // fails in the switcher.
        int myNavigationStackIndex = nss_getNavigationStackSwitcher().getNavigationStack(this);
        nss_getNavigationStackSwitcher().push(f, myNavigationStackIndex);
    }

    public void nss_popFragment() {
        int myNavigationStackIndex = nss_getNavigationStackSwitcher().getNavigationStack(this);
        nss_getNavigationStackSwitcher().pop(myNavigationStackIndex);
    }

    public void onFragmentWillAppear() { }
    public void onFragmentDidAppear() { }
    public void onFragmentWillDisappear() { }
    public void onFragmentDidDisappear() { }
}
