/*
 * Shows product reviews in an expandable list, while a separate retained ReviewsWorkFragment
 * fetches and holds the data under a tag built from the part number. The fragment reads the part
 * number and title from its arguments or saved state, finds or adds the work fragment, and
 * switches between the loading, failed and main views. When loading ends, loadingFinished builds
 * the adapter once or refreshes it. The adapter reads the work fragment's container list on every
 * call instead of copying it. Reload replaces the work fragment under the same tag, and submitting
 * opens another activity with the same two values.
 */
package com.dravizo.reviewikea;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ReviewsFragment extends Fragment {

	/**
	 * Created once by setUpAdapter; loadingFinished uses its null state to tell a first load from
	 * a refresh.
	 */
	private BaseExpandableListAdapter adapter;
	/**
	 * Source of all list data; the adapter dereferences this field on each call, so replacing it
	 * makes the list read the new fragment's containers.
	 */
	private ReviewsWorkFragment mWorkFragment;
	/**
	 * Built in onActivityCreated as "review_" plus the part number, e.g. "review_123"; reloads
	 * reuse it so a retained work fragment can be found again.
	 */
	private String fragmentTag;
	private Button reloadReviewsButton;
	private Button submitButton;
	private RelativeLayout main;
	private RelativeLayout loading;
	private LinearLayout failed;
	private ExpandableListView listView;

	String title = null;
	String partNumber = null;


	/**
	 * Detaching first clears the work fragment's callback and cancels its task, so a request still
	 * running cannot report back after removal.
	 */
	public void cleanUp() {
		if (mWorkFragment != null) {
			mWorkFragment.detach();
			getFragmentManager().beginTransaction().remove(mWorkFragment).commit();
		}
	}
	/**
	 * Swaps in a fresh work fragment, which starts a new request in its onCreate. The old one is
	 * detached and removed first so its task is cancelled and it does not stay under the same tag.
	 * The loading view stays up until another view is shown.
	 */
	public void reloadWorkFragmentData() {
		this.showLoadingView();
		
		FragmentManager fm = getFragmentManager();

		if (fm != null) {
			mWorkFragment = (ReviewsWorkFragment) fm.findFragmentByTag(fragmentTag);
		}
		else {
			mWorkFragment = null;
		}

		// Remove old work fragment
		if (mWorkFragment != null) {
			mWorkFragment.detach();
			fm.beginTransaction().remove(mWorkFragment).commit();
			mWorkFragment = null;
		}

		
		// Same keys the work fragment reads in onCreate: partNumber becomes the request's id
		// parameter and title names the first group.
		Bundle b = new Bundle();
		b.putString("partNumber", partNumber);
		b.putString("title", title);


		mWorkFragment = new ReviewsWorkFragment();
		mWorkFragment.setArguments(b);
		fm.beginTransaction().add(mWorkFragment, fragmentTag).commit();
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the View represented by the fragment
		View v = inflater.inflate(R.layout.reviews_fragment, container, false);

		// Get the reload button and setup the listener
		this.reloadReviewsButton = (Button) v.findViewById(R.id.reload_reviews);
		this.reloadReviewsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadWorkFragmentData();
			}
		});
		
		// Get the submit button and setup the listener
		this.submitButton = (Button) v.findViewById(R.id.submitButton);
		this.submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitReview();
			}
		});
		

		this.main = (RelativeLayout) v.findViewById(R.id.main_layout);
		this.loading = (RelativeLayout) v.findViewById(R.id.loading);
		this.failed = (LinearLayout) v.findViewById(R.id.failed);
		this.listView = (ExpandableListView) v.findViewById(R.id.categories_list);
		

		// Make the expander image point down when it closes and up
		// when it opens.
		int[][] states = new int[][] {
				new int[] { android.R.attr.state_expanded }, // Expandable group when open: pointing up
				new int[] {} // Expandable group when closed: pointing down
		};
		Drawable open = getResources().getDrawable(R.drawable.expander_open_holo_dark);
		Drawable closed = getResources().getDrawable(R.drawable.expander_close_holo_dark);
		// The empty state set matches any state, so it must be added after the expanded state; a
		// StateListDrawable uses the first entry that matches, and with the order swapped the
		// closed image would always show.
		StateListDrawable sld = new StateListDrawable();
		sld.addState(states[0], open);
		sld.addState(states[1], closed);
		this.listView.setGroupIndicator(sld);
		
		this.listView.setFocusable(false);
		this.listView.setClickable(false);

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
		
		// Saved so that after recreation onActivityCreated prefers these over the original
		// arguments and rebuilds the same tag.
		savedInstanceState.putString("partNumber", partNumber);
		savedInstanceState.putString("title", title);		
		savedInstanceState.putString("fragmentTag", fragmentTag);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Get the arguments
		if (getArguments() != null && getArguments().containsKey("partNumber")) {
			partNumber = getArguments().getString("partNumber");
		}
		if (getArguments() != null && getArguments().containsKey("title")) {
			title = getArguments().getString("title");
		}
		// We may also have some saved instance state that overrules the arguments, use that instead
		if (savedInstanceState != null && savedInstanceState.containsKey("partNumber")) {
			partNumber = savedInstanceState.getString("partNumber");
		}
		if (savedInstanceState != null && savedInstanceState.containsKey("title")) {
			title = savedInstanceState.getString("title");
		}

		// Only used if no work fragment exists yet under the tag.
		Bundle b = new Bundle();
		b.putString("partNumber", partNumber);
		b.putString("title", title);


		FragmentManager fm = getFragmentManager();
		fragmentTag = "review_" + partNumber;
		// The work fragment retains its instance, so after a configuration change it is found here
		// still holding its data or its running task.
		mWorkFragment = (ReviewsWorkFragment) fm.findFragmentByTag(fragmentTag);


		if (mWorkFragment == null) {
			mWorkFragment = new ReviewsWorkFragment();
			mWorkFragment.setArguments(b);
			fm.beginTransaction().add(mWorkFragment, fragmentTag).commit();
		}
		else if (!mWorkFragment.isLoading) {
			// A finished work fragment has null containers when the HTTP response was null;
			// otherwise it already holds the data, so the list is rebuilt without a new request.
			// While its task still runs, no view is switched here.
			if (mWorkFragment.getReviewContainers() == null) {
				this.showFailedView();
			}
			else {
				this.setUpAdapter();
				this.showActivityView();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception.
		try {
			// The cast itself is the check; the rethrown exception only adds a clearer message
			// naming this fragment.
			mParentCallback = (ParentCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ParentCallback, ReviewsFragment");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mParentCallback = null; // => avoid leaking
	}


	/**
	 * Callback interface that all activities using this fragment must implement.
	 */
	interface ParentCallback {
	}

	/**
	 * The parent activity as callback; null while the fragment is detached.
	 */
	private ParentCallback mParentCallback;


	/**
	 * A null list (failed request) and an empty list both show the failed view. The adapter is
	 * built only on the first successful load; since it keeps reading mWorkFragment, later loads
	 * need only a change notification.
	 */
	public void loadingFinished() {
		
		if (mWorkFragment.getReviewContainers() == null || mWorkFragment.getReviewContainers().size() == 0) {
			this.showFailedView();
		}
		else {
			// Set up the adapter, this should only run once
			if (adapter == null) {
				this.setUpAdapter();			
			}
			else {
				// Notify the adapter that the data changed
				this.adapter.notifyDataSetChanged();
			}
	
			this.showActivityView();
		}
	}


	public void showLoadingView() {
		this.loading.setVisibility(View.VISIBLE);
		this.main.setVisibility(View.GONE);
		this.failed.setVisibility(View.GONE);
	}
	public void showFailedView() {
		this.loading.setVisibility(View.GONE);
		this.main.setVisibility(View.GONE);
		this.failed.setVisibility(View.VISIBLE);
	}
	public void showActivityView() {
		
		// Expand the first group view (reviews for the current product), if there are any reviews at all
		if (mWorkFragment != null && mWorkFragment.getReviewContainers() != null && mWorkFragment.getReviewContainers().size() > 0) {
			// Group 0 holds the current product's reviews and group 1, present only when related
			// reviews exist, the related ones; e.g. with two containers both groups open, with one
			// only group 0.
			this.listView.expandGroup(0);
		}
		// Expand the second group view (reviews for the related products), ifthere are any at all
		if (mWorkFragment != null && mWorkFragment.getReviewContainers() != null && mWorkFragment.getReviewContainers().size() > 1) {
			this.listView.expandGroup(1);
		}
		
		this.loading.setVisibility(View.GONE);
		this.main.setVisibility(View.VISIBLE);
		this.failed.setVisibility(View.GONE);
	}

	/** 
	 * Sets up the expandable list adapter with one group per review container.
	 */
	public void setUpAdapter() {
		// Group and child ids are plain positions, which is why hasStableIds returns false.
		this.adapter = new BaseExpandableListAdapter() {

			@Override
			public Object getChild(int groupPosition, int childPosition) {
				// A container with no reviews yields null rather than indexing an empty list.
				ReviewContainer container = mWorkFragment.getReviewContainer(groupPosition);
				return (container.reviews == null || container.reviews.size() == 0) ? null : container.reviews.get(childPosition);
			}

			@Override
			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}

			@Override
			public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

				ReviewContainer container = mWorkFragment.getReviewContainer(groupPosition);
				ReviewModel review;
				if (container.reviews == null || container.reviews.size() == 0) {
					return null;
				}
				else {
					review = container.reviews.get(childPosition);
				}

				ReviewViewHolder viewHolder;
				// A new row is inflated only when no recycled view is passed in; its holder is
				// stored as the tag so reused rows skip findViewById.
				if (convertView == null) {
					LayoutInflater infalInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = infalInflater.inflate(R.layout.review_item, null);
					viewHolder = new ReviewViewHolder(convertView);
					convertView.setTag(viewHolder);
				}
				else {
					viewHolder = (ReviewViewHolder) convertView.getTag();
				}

				// Only repeat these if the review belongs to a different product than the product of the current page
				if (groupPosition == 0) {
					// Rows in group 0 belong to the current product, so the related product's name
					// and number are hidden; other groups show them. Both branches set visibility
					// because a recycled row may come from the other group.
					viewHolder.relatedWrapper.setVisibility(View.GONE);  
				}
				else {
					viewHolder.relatedName.setText(review.productName);  
					viewHolder.relatedNumber.setText(review.partNumber);  
					viewHolder.relatedWrapper.setVisibility(View.VISIBLE);  
				}
				viewHolder.name.setText(review.name);  
				viewHolder.title.setText(review.title);  
				viewHolder.review.setText(review.review);
				viewHolder.rate_bar.setRating(review.rank);

				return convertView;
			}

			@Override
			public int getChildrenCount(int groupPosition) {
				ReviewContainer container = mWorkFragment.getReviewContainer(groupPosition);
				return container.reviews == null ? 0 : container.reviews.size();
			}

			@Override
			public Object getGroup(int groupPosition) {
				ReviewContainer container = mWorkFragment.getReviewContainer(groupPosition);
				return container.name;
			}

			@Override
			public int getGroupCount() {
				// Zero groups before any data arrives or after a failed request.
				return mWorkFragment.getReviewContainers() == null ? 0 : mWorkFragment.getReviewContainers().size();
			}

			@Override
			public long getGroupId(int groupPosition) {
				return groupPosition;
			}

			@Override
			public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
				ReviewContainer container = mWorkFragment.getReviewContainer(groupPosition);

				ReviewContainerViewHolder viewHolder;
				if (convertView == null) {
					LayoutInflater infalInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = infalInflater.inflate(R.layout.review_item_header, null);
					viewHolder = new ReviewContainerViewHolder(convertView);
					convertView.setTag(viewHolder);
				}
				else {
					viewHolder = (ReviewContainerViewHolder) convertView.getTag();
				}


				viewHolder.name.setText(container.name);
				return convertView;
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

		this.listView.setAdapter(this.adapter);
		// Returning false leaves the click to the list's default handling.
		this.listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Child clicks are not handled
				return false;
			}

		});

		this.listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
			}
		});

		this.listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
			}
		});
	}


	/**
	 * Holds a review row's child views so getChildView looks them up once per inflated row.
	 */
	private class ReviewViewHolder {
		TextView name, title, review, relatedNumber, relatedName;
		RatingBar rate_bar;
		RelativeLayout relatedWrapper;

		ReviewViewHolder(View v){
			relatedWrapper = (RelativeLayout) v.findViewById(R.id.related_wrapper);
			name = (TextView) v.findViewById(R.id.name);
			title = (TextView) v.findViewById(R.id.title);
			review = (TextView) v.findViewById(R.id.review);
			rate_bar = (RatingBar) v.findViewById(R.id.ratingBar);
			relatedNumber = (TextView) v.findViewById(R.id.related_number);
			relatedName = (TextView) v.findViewById(R.id.related_title);
		}
	}

	private class ReviewContainerViewHolder {
		TextView name;

		ReviewContainerViewHolder(View v){
			name = (TextView) v.findViewById(R.id.name);
		}
	}

	/**
	 * Passes the same partNumber and title extras the work fragment uses on to the submit screen.
	 */
	public void submitReview() {
		Bundle b = new Bundle();
		b.putString("partNumber", partNumber);
		b.putString("title", title);

		Intent i = new Intent(getActivity(), SubmitReviewActivity.class);
		i.putExtras(b);
		startActivity(i);
	}
}
