/*
 * Hosts the music library screen: six tab buttons over a NavigationStackSwitcher that keeps one
 * fragment stack per tab, plus a slim now-playing bar. onCreateView wires each button to
 * selectTab, which highlights that button, scrolls the tab strip and switches the active stack.
 * onStart fills the six stacks with their root fragments the first time and selects tab 0.
 * onCreateOptionsMenu rebuilds the action bar search view each time the menu is created, but only
 * while a titles, albums or artists root is showing, and passes submitted or cleared queries to
 * the top fragment of the current stack. mSearchView is shared between the menu code and
 * selectTab, which detaches its listener before a stack switch.
 */
package com.Talranor.TalranorAndroid.MusicLibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.SearchView;

import com.BelroVia.NavigationStackSwitcher.NavigationStackSwitcher;
import com.Talranor.CyberdriveZeus.R;
import com.Talranor.FolderPlay.FolderPlayFragment;
import com.Talranor.TalranorAndroid.MediaPlayer.UI.SlimNowPlayingFragment;
import com.viewpagerindicator.TabPageIndicator;

import java.lang.reflect.Field;

public class MusicLibraryFragment extends Fragment {

	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";

	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";

	private static final int MENU_SCAN = 12345;

	/**
	 * Pager adapter with six pages whose titles follow the same index order as the tab buttons and
	 * root fragments; each page it supplies is an empty Fragment owned by the child fragment
	 * manager.
	 */
	public class MusicLibraryFragmentPagerAdapter extends FragmentPagerAdapter {
		public static final int PAGE_COUNT = 6;

		public MusicLibraryFragmentPagerAdapter() {
			super(MusicLibraryFragment.this.getChildFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			return new Fragment();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE tells the ViewPager that no existing page keeps its place, so every
			// page is destroyed and recreated on notifyDataSetChanged.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Positions outside 0 to 5 match no case and return null, so the page gets no title.
			String string = null;
			switch (position) {
			case 0:
				string = getResources().getString(R.string.string_titles);
				break;

			case 1:
				string = getResources().getString(R.string.string_folderplay);
				break;

			case 2:
				string = getResources().getString(R.string.string_albums);
				break;

			case 3:
				string = getResources().getString(R.string.string_artists);
				break;

			case 4:
				string = getResources().getString(R.string.string_playlists);
				break;

			case 5:
				string = getResources().getString(R.string.string_history);
				break;
			}
			return string;
		}
	}

	ViewPager mViewPager;
	TabPageIndicator mIndicator;

	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static MusicLibraryFragment newInstance(int sectionNumber) {
		MusicLibraryFragment fragment = new MusicLibraryFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public MusicLibraryFragment() {
	}

	private NavigationStackSwitcher mSwitcher;

	private Button mTitleButton;
	private Button mFolderButton;
	private Button mAlbumButton;
	private Button mArtistButton;
	private Button mPlaylistButton;
	private Button mHistoryButton;

	private HorizontalScrollView mTabScrollView;

	private SearchView mSearchView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Retaining the instance keeps this fragment object, and the fields set below, across
		// activity re-creation.
		setRetainInstance(true);

		// tab indexes: 0 titles, 1 folders, 2 albums, 3 artists,
		// 4 playlists, 5 history

		View rootView = inflater.inflate(R.layout.fragment_music_library,
				container, false);

		// The switcher is added to the child fragment manager under R.id.switcher; onStart and
		// selectTab both dereference it, so it must be set before either runs.
		mSwitcher = NavigationStackSwitcher.addToHierarchy(
				getChildFragmentManager(), R.id.switcher);

		mTabScrollView = (HorizontalScrollView) rootView
				.findViewById(R.id.tabScrollView);

		// Each button's listener passes a fixed tab index to selectTab; these indexes must match
		// the order of rootFragments in onStart.
		mTitleButton = (Button) rootView.findViewById(R.id.titleButton);
		mTitleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(0);
			}
		});

		mFolderButton = (Button) rootView.findViewById(R.id.folderButton);
		mFolderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(1);
			}
		});

		mAlbumButton = (Button) rootView.findViewById(R.id.albumButton);
		mAlbumButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(2);
			}
		});

		mArtistButton = (Button) rootView.findViewById(R.id.artistButton);
		mArtistButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(3);
			}
		});

		mPlaylistButton = (Button) rootView.findViewById(R.id.playlistButton);
		mPlaylistButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(4);
			}
		});

		mHistoryButton = (Button) rootView.findViewById(R.id.historyButton);
		mHistoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(5);
			}
		});

		SlimNowPlayingFragment.addToHierarchy(getChildFragmentManager(),
				R.id.slimNowPlayingContainer);

		// Enabling the options menu makes the host call onCreateOptionsMenu, where the search view
		// is built.
		setHasOptionsMenu(true);

		return rootView;
	}

	/**
	 * Resets all six buttons to the unselected shape so selectTab only has to mark one.
	 */
	private void deselectTabs() {
		mTitleButton
				.setBackgroundResource(R.drawable.tab_button_shape);
		mFolderButton
				.setBackgroundResource(R.drawable.tab_button_shape);
		mAlbumButton
				.setBackgroundResource(R.drawable.tab_button_shape);
		mArtistButton
				.setBackgroundResource(R.drawable.tab_button_shape);
		mPlaylistButton
				.setBackgroundResource(R.drawable.tab_button_shape);
		mHistoryButton
				.setBackgroundResource(R.drawable.tab_button_shape);
	}

	/**
	 * Highlights the button for position, scrolls the strip, and switches to that tab's stack only
	 * when it is not already current, so tapping the active tab again leaves its stack untouched.
	 * Tabs 0 and 1 scroll back to the start; tabs 2 to 5 scroll to the button's left edge, e.g. a
	 * button whose getLeft() is 300 px scrolls the strip to x = 300.
	 */
	private void selectTab(int position) {
		deselectTabs();

		// select a tab and scroll so that it is shown fully
		if (position == 0) {
			mTitleButton
					.setBackgroundResource(R.drawable.tab_button_shape_selected);
			mTabScrollView.smoothScrollTo(0, 0);
		} else if (position == 1) {
			mFolderButton
					.setBackgroundResource(R.drawable.tab_button_shape_selected);
			mTabScrollView.smoothScrollTo(0, 0);
		} else if (position == 2) {
			mAlbumButton
					.setBackgroundResource(R.drawable.tab_button_shape_selected);
			mTabScrollView.smoothScrollTo(mAlbumButton.getLeft(), 0);
		} else if (position == 3) {
			mArtistButton
					.setBackgroundResource(R.drawable.tab_button_shape_selected);
			mTabScrollView.smoothScrollTo(mArtistButton.getLeft(), 0);
		} else if (position == 4) {
			mPlaylistButton
					.setBackgroundResource(R.drawable.tab_button_shape_selected);
			mTabScrollView.smoothScrollTo(mPlaylistButton.getLeft(), 0);
		} else if (position == 5) {
			mHistoryButton
					.setBackgroundResource(R.drawable.tab_button_shape_selected);
			mTabScrollView.smoothScrollTo(mHistoryButton.getLeft(), 0);
		}

		if (mSwitcher.getCurrentNavigationStackIndex() != position) {

			// The query listener looks up the current stack's top fragment on every call, so it is
			// removed before the switch; a new one is attached only when onCreateOptionsMenu runs
			// again.
			if (mSearchView != null) {
				// detach the listener before switching stacks
				mSearchView.setOnQueryTextListener(null);
			}

			mSwitcher.switchNavigationStack(position);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onStart() {
		super.onStart();

		// set up the root fragment of each tab on first start
		if (mSwitcher.getNavigationStackCount() == 0) {
			// Array order must match the button indexes used in onCreateView, since selectTab
			// passes the same index to switchNavigationStack.
			Fragment[] rootFragments = new Fragment[] {
					new MusicLibraryTitlesFragment(), new FolderPlayFragment(),
					new MusicLibraryAlbumsFragment(),
					new MusicLibraryArtistsFragment(),
					new MusicLibraryPlaylistsFragment(),
					new MusicLibraryHistoryFragment() };

			mSwitcher.setRootFragments(rootFragments);

			// Selecting tab 0 highlights the first button and makes stack 0 current; the switch
			// call is skipped if the switcher already reports index 0.
			selectTab(0);
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {

		// Starts from no search view and no custom action bar view, so tabs that don't qualify
		// below end up with neither; mSearchView then stays null, which selectTab checks before
		// detaching the listener.
		mSearchView = null;
		getActivity().getActionBar().setCustomView(null);
		getActivity().getActionBar().setDisplayShowCustomEnabled(false);

		// Search is offered only at the root of a stack (depth 1) on the titles (0), albums (2) or
		// artists (3) tab; e.g. after opening an album the depth is 2 and no search menu is
		// inflated.
		if (mSwitcher.getCurrentStack().length == 1
				&& (mSwitcher.getCurrentNavigationStackIndex() == 0
						|| mSwitcher.getCurrentNavigationStackIndex() == 2 || mSwitcher
						.getCurrentNavigationStackIndex() == 3)) {

			inflater.inflate(R.menu.search, menu);

			final MenuItem startSearchItem = menu.findItem(R.id.startSearchItem);
			final MenuItem cancelSearchItem = menu
					.findItem(R.id.cancelSearchItem);

			mSearchView = new SearchView(getActivity().getActionBar()
					.getThemedContext());
			mSearchView.setIconifiedByDefault(false);

			// hide the search close button
			try {
				// Reads the platform SearchView's private mCloseButton field by reflection and
				// replaces its image with a transparent one; if the field is missing or
				// inaccessible, the exception is printed and the close button keeps its normal
				// image.
				Field searchField = SearchView.class
						.getDeclaredField("mCloseButton");
				searchField.setAccessible(true);
				ImageView button = (ImageView) searchField.get(mSearchView);
				button.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
			} catch (Exception e) {
				e.printStackTrace();
			}

			getActivity().getActionBar().setCustomView(mSearchView);

			// The box is prefilled from the top fragment's stored search string, with submit set
			// to false so no search runs again; a null string leaves the box empty.
			Fragment[] stack = mSwitcher.getCurrentStack();
			Fragment f = stack[stack.length - 1];
			if (f instanceof MusicLibraryTitlesFragment
					&& ((MusicLibraryTitlesFragment) f).getSearchString() != null) {
				mSearchView
						.setQuery(
								((MusicLibraryTitlesFragment) f)
										.getSearchString(), false);
			} else if (f instanceof MusicLibraryAlbumsFragment
					&& ((MusicLibraryAlbumsFragment) f).getSearchString() != null) {
				mSearchView
						.setQuery(
								((MusicLibraryAlbumsFragment) f)
										.getSearchString(), false);
			} else if (f instanceof MusicLibraryArtistsFragment
					&& ((MusicLibraryArtistsFragment) f).getSearchString() != null) {
				mSearchView
						.setQuery(
								((MusicLibraryArtistsFragment) f)
										.getSearchString(), false);
			}

			mSearchView.clearFocus();
			mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					// Submitting hands the whole query to whichever titles, albums or artists
					// fragment is on top of the current stack at that moment; other fragment types
					// ignore it.
					Fragment[] stack = mSwitcher.getCurrentStack();
					Fragment f = stack[stack.length - 1];
					if (f instanceof MusicLibraryTitlesFragment) {
						((MusicLibraryTitlesFragment) f).setSearchString(query);
					} else if (f instanceof MusicLibraryAlbumsFragment) {
						((MusicLibraryAlbumsFragment) f).setSearchString(query);
					} else if (f instanceof MusicLibraryArtistsFragment) {
						((MusicLibraryArtistsFragment) f)
								.setSearchString(query);
					}

					// remove focus
					mSearchView.clearFocus();
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Typing does not filter live; only an emptied box is forwarded. For example,
					// typing abc does nothing until it is submitted, but deleting every character
					// sets the top fragment's search string to the empty string.
					if (newText.length() == 0) {
						// clear the search when the query is emptied

						Fragment[] stack = mSwitcher.getCurrentStack();
						Fragment f = stack[stack.length - 1];
						if (f instanceof MusicLibraryTitlesFragment) {
							((MusicLibraryTitlesFragment) f)
									.setSearchString(newText);
						} else if (f instanceof MusicLibraryAlbumsFragment) {
							((MusicLibraryAlbumsFragment) f)
									.setSearchString(newText);
						} else if (f instanceof MusicLibraryArtistsFragment) {
							((MusicLibraryArtistsFragment) f)
									.setSearchString(newText);
						}
					}

					return true;
				}
			});

			// A non-empty restored query keeps the search box shown along with the cancel item;
			// otherwise the box is hidden and only the start item shows.
			if (mSearchView.getQuery() != null
					&& mSearchView.getQuery().length() > 0) {
				getActivity().getActionBar().setDisplayShowCustomEnabled(true);
				startSearchItem.setVisible(false);
				cancelSearchItem.setVisible(true);
			} else {
				getActivity().getActionBar()
						.setDisplayShowCustomEnabled(false);
				startSearchItem.setVisible(true);
				cancelSearchItem.setVisible(false);
			}

			startSearchItem
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							getActivity().getActionBar()
									.setDisplayShowCustomEnabled(true);
							startSearchItem.setVisible(false);
							cancelSearchItem.setVisible(true);

							mSearchView.requestFocus();

							// The keyboard is toggled 100 ms later from the view's message queue
							// rather than right after the focus request above.
							mSearchView.postDelayed(new Runnable() {
								@Override
								public void run() {
									((InputMethodManager) getActivity()
											.getSystemService(
													Context.INPUT_METHOD_SERVICE))
											.toggleSoftInput(
													InputMethodManager.SHOW_FORCED,
													InputMethodManager.HIDE_IMPLICIT_ONLY);
								}
							}, 100);

							return true;
						}
					});

			cancelSearchItem
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Setting an empty query with submit false still reaches
							// onQueryTextChange, which clears the top fragment's search string.
							mSearchView.setQuery("", false);

							// remove focus
							mSearchView.clearFocus();
							InputMethodManager imm = (InputMethodManager) getActivity()
									.getSystemService(
											Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									mSearchView.getWindowToken(), 0);

							getActivity().getActionBar()
									.setDisplayShowCustomEnabled(false);

							startSearchItem.setVisible(true);
							cancelSearchItem.setVisible(false);

							return true;
						}
					});
		}
	}
}
