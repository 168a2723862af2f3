/*
 * Shows an expandable list of categories and their subcategories, reading every item live from a
 * retained CategoriesWorkFragment that it finds or adds under the tag "categories_work". That work
 * fragment downloads the data, and when its task ends the host activity calls loadingFinished,
 * which shows either the list or a failure panel. A tap on a subcategory reaches the host activity
 * as a Bundle of group and child positions. Three panels (loading, main, failed) are swapped so
 * that one is visible at a time.
 */
package com.dravizo.reviewikea;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CategoriesFragment extends Fragment {
	
	/**
	 * The host activity implements this; it gets int keys "groupPosition" and "childPosition" when
	 * a subcategory row is tapped.
	 */
	interface ParentCallbacks {
		void onCategoryItemSelected(Bundle arguments);
	}
	
	
	/**
	 * Owns the category list and stays null until onActivityCreated, so getCategories and
	 * getCategory must not be called before then.
	 */
	private CategoriesWorkFragment mWorkFragment;
	private ExpandableListView listView;
	private BaseExpandableListAdapter adapter;
	private ParentCallbacks parentCallback;
	private Button reloadCategories;
	private RelativeLayout main;
	private RelativeLayout loading;
	private LinearLayout failed;
	
	
	/**
	 * Null while loading has not finished or when the response could not be parsed.
	 */
	public ArrayList<CategoryModel> getCategories() {
		return mWorkFragment.getCategories();
	}
	
	
	/**
	 * An index at or past the end gives null, because the work fragment checks the bound.
	 */
	public CategoryModel getCategory(int i) {
		return mWorkFragment.getCategory(i);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.categories_fragment, container, false);
		reloadCategories = (Button) v.findViewById(R.id.reload_categories);
		reloadCategories.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadWorkFragmentData();
			}
		});
		main = (RelativeLayout) v.findViewById(R.id.main_layout);
		loading = (RelativeLayout) v.findViewById(R.id.loading);
		failed = (LinearLayout) v.findViewById(R.id.failed);
		
		listView =(ExpandableListView) v.findViewById(R.id.categories_list);     
		// The empty state set matches every state, and StateListDrawable picks the first entry
		// that matches, so the expanded entry must be added before it or the open icon would never
		// show.
		final int[][] states = { new int[] { android.R.attr.state_expanded }, new int[] { } };
		Drawable open = getResources().getDrawable(R.drawable.expander_open_holo_dark);
		Drawable closed = getResources().getDrawable(R.drawable.expander_close_holo_dark);
		StateListDrawable sld = new StateListDrawable();
		sld.addState(states[0], open);
		sld.addState(states[1], closed);
		listView.setGroupIndicator(sld);
		listView.setFocusable(false);
		return v;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		FragmentManager fm = getFragmentManager();
		// After re-creation the retained work fragment is found again by tag. If it already
		// finished, the view is set from its data now; if it is still loading, the panels stay as
		// inflated until loadingFinished runs.
		mWorkFragment = (CategoriesWorkFragment) fm.findFragmentByTag("categories_work");
		if (mWorkFragment == null) {
			mWorkFragment = new CategoriesWorkFragment();
			mWorkFragment.setTargetFragment(this, 0);
			fm.beginTransaction().add(mWorkFragment, "categories_work").commit();
		} else {
			if (!mWorkFragment.isLoading) {
				if (mWorkFragment.getCategories() == null || mWorkFragment.getCategories().size() == 0) {
					showFailedView();
				} else {
					setUpAdapter();
					showActivityView();
				}
			}
		}
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The rethrow keeps the failure but names the activity that lacks ParentCallbacks.
			parentCallback = (ParentCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ParentCallbacks");
		}
	}
	
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Dropped so the fragment keeps no reference to an activity it has left.
		parentCallback = null;
	}
	
	
	/**
	 * A null or empty list means the download or parse failed, so the failed panel is shown.
	 * Otherwise the adapter is built on first use or told to refresh, which is enough because it
	 * reads the list from the work fragment on each call.
	 */
	public void loadingFinished() {
		if (mWorkFragment.getCategories() == null || mWorkFragment.getCategories().size() == 0) {
			showFailedView();
		} else {
			if (adapter == null) {
				setUpAdapter();
			} else {
				adapter.notifyDataSetChanged();
			}
			showActivityView();
		}
	}
	
	
	public void showLoadingView() {
		loading.setVisibility(View.VISIBLE);
		main.setVisibility(View.GONE);
		failed.setVisibility(View.GONE);
	}
	
	
	public void showFailedView() {
		loading.setVisibility(View.GONE);
		main.setVisibility(View.GONE);
		failed.setVisibility(View.VISIBLE);
	}
	
	
	public void showActivityView() {
		loading.setVisibility(View.GONE);
		main.setVisibility(View.VISIBLE);
		failed.setVisibility(View.GONE);
	}
	
	
	/**
	 * The retry button calls this. It removes any existing work fragment and adds a fresh one,
	 * whose onCreate starts a new download; the loading panel stays until loadingFinished swaps
	 * it.
	 */
	public void reloadWorkFragmentData() {
		showLoadingView();
		
		FragmentManager fm = getFragmentManager();
		mWorkFragment = (CategoriesWorkFragment) fm.findFragmentByTag("categories_work");
		if (mWorkFragment != null) {
			fm.beginTransaction().remove(mWorkFragment).commit();
			mWorkFragment = null;
		}
		mWorkFragment = new CategoriesWorkFragment();
		mWorkFragment.setTargetFragment(this, 0);
		fm.beginTransaction().add(mWorkFragment, "categories_work").commit();
	}
	
	
	/**
	 * Builds an adapter whose groups are categories and children are subcategories, looked up
	 * through mWorkFragment on each call instead of being copied.
	 */
	public void setUpAdapter() {
		adapter = new BaseExpandableListAdapter() {
			@Override
			public Object getChild(int groupPosition, int childPosition) {
				// Returns the upper-cased subcategory name, or null when the category is missing
				// or has no subcategories.
				CategoryModel c = mWorkFragment.getCategory(groupPosition);
				if (c != null && c.subCategories != null && c.subCategories.size() != 0) {
					SubCategoryModel s = c.subCategories.get(childPosition);
					return s.name.toUpperCase();
				} else {
					return null;
				}
			}
	
			
			@Override
			public long getChildId(int groupPosition, int childPosition) {
				// Ids are only positions, which matches hasStableIds returning false.
				return childPosition;
			}

			
			@Override
			public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
				CategoryModel c = mWorkFragment.getCategory(groupPosition);
				if (c == null || c.subCategories == null || c.subCategories.size() == 0) {
					return null;
				}
				SubCategoryModel s = c.subCategories.get(childPosition);
				View v = convertView;
				SubCategoryViewHolder holder;
				// A row and its holder are created once and kept in the view tag; a recycled row
				// only gets its name text reset.
				if (v == null) {
					LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(R.layout.list_item, null);
					holder = new SubCategoryViewHolder(v);
					v.setTag(holder);
				}
				holder = (SubCategoryViewHolder) v.getTag();
				holder.name.setText(s.name);
				return v;
			}

			
			@Override
			public int getChildrenCount(int groupPosition) {
				CategoryModel c = mWorkFragment.getCategory(groupPosition);
				if (c == null || c.subCategories == null || c.subCategories.size() == 0) {
					return 0;
				} else {
					return c.subCategories.size();
				}
			}

			
			@Override
			public Object getGroup(int groupPosition) {
				CategoryModel c = mWorkFragment.getCategory(groupPosition);
				if (c != null && c.subCategories != null && c.subCategories.size() != 0) {
					return c.name;
				} else {
					return null;
				}
			}

			
			@Override
			public int getGroupCount() {
				// Zero while the list is null, for example before loading ends.
				return mWorkFragment.getCategories() == null ? 0 : mWorkFragment.getCategories().size();
			}

			
			@Override
			public long getGroupId(int groupPosition) {
				return groupPosition;
			}

			
			@Override
			public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
				View v = convertView;
				CategoryModel c = mWorkFragment.getCategory(groupPosition);
				// Uses the same null guard as the child methods; a reused header view gets only
				// its name updated through the cached holder.
				if (c == null || c.subCategories == null || c.subCategories.size() == 0) {
					return null;
				}
				CategoryViewHolder holder;
				if (v == null) {
					LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(R.layout.list_item_header, null);
					holder = new CategoryViewHolder(v);
					v.setTag(holder);
				}
				holder = (CategoryViewHolder) v.getTag();
				holder.name.setText(c.name);
				return v;
			}

			
			@Override
			public boolean hasStableIds() {
				return false;
			}

			
			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return true;
			}
		};
		
		listView.setAdapter(adapter);
		
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Only positions are sent, and the activity looks the category up again. Returning
				// false leaves the click to the list's default handling.
				Bundle b = new Bundle();
				b.putInt("groupPosition", groupPosition);
				b.putInt("childPosition", childPosition);
				parentCallback.onCategoryItemSelected(b);
				return false;
			}
		});
		
		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
			}
		});
		
		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
			}
		});
	}
	
	
	/**
	 * Caches a row's name TextView so recycled views skip findViewById.
	 */
	private class CategoryViewHolder {
		TextView name;
		CategoryViewHolder(View v) {
			name = (TextView) v.findViewById(R.id.name);
		}
	}
	
	
	private class SubCategoryViewHolder {
		TextView name;
		SubCategoryViewHolder(View v) {
			name = (TextView) v.findViewById(R.id.name);
		}
	}
}
