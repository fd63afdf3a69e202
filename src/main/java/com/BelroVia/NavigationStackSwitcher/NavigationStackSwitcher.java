/*
 * Holds several independent stacks of fragments and shows only the top fragment of the selected
 * stack inside a vertical LinearLayout it creates. setRootFragments must run first and builds one
 * stack per root. push, pop and switchNavigationStack change the lists and, when the visible stack
 * is affected, call refreshVisibleFragment, which swaps fragments through child transactions and
 * fires the NavigationStackFragment hooks. The switcher sets itself on each
 * NavigationStackFragment it adds and clears that reference when the fragment leaves, which the
 * fragment's nss methods rely on.
 */
package com.BelroVia.NavigationStackSwitcher;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class NavigationStackSwitcher extends Fragment {
    /**
     * Returned by getNavigationStack when the fragment is in no stack.
     */
    public static int NAVIGATIONSTACK_NOT_FOUND = -1;

    /**
     * Fixed id of the root layout, used as the container for child transactions.
     */
    private static int ROOT_ID = 64273846;

    /**
     * One list per root; element 0 is the root and the last element is the visible top.
     */
    private ArrayList<ArrayList<Fragment>> mNavigationStacks;
    private int mCurrentNavigationStack;
    private Fragment mCurrentFragment;

    public static NavigationStackSwitcher addToHierarchy(FragmentManager fm, int parentId) {
        FragmentTransaction ft = fm.beginTransaction();

        NavigationStackSwitcher f = new NavigationStackSwitcher();
        ft.add(parentId, f);

        // commit only schedules the transaction, so the returned switcher's view is created later.
        ft.commit();

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setId(ROOT_ID);

        return layout;
    }

    public void setRootFragments(Fragment[] viewControllers) {
        if(mNavigationStacks != null) {
            for(ArrayList<Fragment> navigationStack : mNavigationStacks) {
                for(Fragment f : navigationStack) {
                    if(f instanceof NavigationStackFragment) {
                        ((NavigationStackFragment) f).nss_setNavigationStackSwitcher(null);
                    }
                }
            }
        }

        mNavigationStacks = new ArrayList<ArrayList<Fragment>>();
        // viewControllers must hold at least one fragment, since refreshVisibleFragment reads
        // stack 0.
        mCurrentNavigationStack = 0;

        for(Fragment f : viewControllers) {
            if(f instanceof NavigationStackFragment) {
                ((NavigationStackFragment) f).nss_setNavigationStackSwitcher(this);
            }

            ArrayList<Fragment> stack = new ArrayList<Fragment>();
            stack.add(f);

            mNavigationStacks.add(stack);
        }

        refreshVisibleFragment();
    }

    public int getNavigationStackCount() {
        return (mNavigationStacks != null) ? mNavigationStacks.size() : 0;
    }

    public void push(Fragment f, int index) {
        if(f instanceof NavigationStackFragment) {
            ((NavigationStackFragment) f).nss_setNavigationStackSwitcher(this);
        }

        // index must be a valid stack; a push onto a hidden stack only changes its list, and the
        // new top shows on the next switch.
        mNavigationStacks.get(index).add(f);

        if(index == mCurrentNavigationStack) {
            refreshVisibleFragment();
        }

        getActivity().invalidateOptionsMenu();
    }

    public void pop(int index) {
        ArrayList<Fragment> navigationStack = mNavigationStacks.get(index);

        // The root is never popped: on a one-element stack pop does nothing.
        if(navigationStack.size() > 1) {
            Fragment f = navigationStack.get(navigationStack.size() - 1);

            if(f instanceof NavigationStackFragment) {
                ((NavigationStackFragment) f).nss_setNavigationStackSwitcher(null);
            }

            navigationStack.remove(navigationStack.size() - 1);

            if(index == mCurrentNavigationStack) {
                refreshVisibleFragment();
            }

            getActivity().invalidateOptionsMenu();
        }
    }

    public int getNavigationStack(Fragment f) {
        int result = NAVIGATIONSTACK_NOT_FOUND;

        // Linear search; the first stack containing f wins, so a fragment in stacks 1 and 2 gives
        // 1.
        for(ArrayList<Fragment> al : mNavigationStacks) {
            if(al.contains(f)) {
                result = mNavigationStacks.indexOf(al);

                break;
            }
        }

        return result;
    }

    public void switchNavigationStack(int index) {
        // Selecting the current stack again does nothing, so the visible fragment is not removed
        // and re-added.
        if(index != mCurrentNavigationStack) {
            mCurrentNavigationStack = index;

            refreshVisibleFragment();

            getActivity().invalidateOptionsMenu();
        }
    }

    private ArrayList<Fragment> getCurrentNavigationStack() {
        return mNavigationStacks.get(mCurrentNavigationStack);
    }

    public Fragment[] getCurrentStack() {
        return mNavigationStacks.get(mCurrentNavigationStack).toArray(new Fragment[0]);
    }

    public int getCurrentNavigationStackIndex() {
        return mCurrentNavigationStack;
    }

    private void refreshVisibleFragment() {
        if (mCurrentFragment != null) {
            if(mCurrentFragment instanceof NavigationStackFragment) {
                ((NavigationStackFragment) mCurrentFragment).onFragmentWillDisappear();
            }

            // commit is asynchronous, so the Did hooks run before the transaction has been
            // executed.
            getChildFragmentManager().beginTransaction().remove(mCurrentFragment).commit();

            if(mCurrentFragment instanceof NavigationStackFragment) {
                ((NavigationStackFragment) mCurrentFragment).onFragmentDidDisappear();
            }
        }

        mCurrentFragment = getCurrentNavigationStack().get(getCurrentNavigationStack().size() - 1);

        if(mCurrentFragment instanceof NavigationStackFragment) {
            ((NavigationStackFragment) mCurrentFragment).onFragmentWillAppear();
        }

        getChildFragmentManager().beginTransaction().add(ROOT_ID, mCurrentFragment).commit();

        if(mCurrentFragment instanceof NavigationStackFragment) {
            ((NavigationStackFragment) mCurrentFragment).onFragmentDidAppear();
        }
    }
}
