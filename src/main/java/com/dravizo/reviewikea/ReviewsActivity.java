/*
 * Hosts a ReviewsFragment and a RelatedProductsFragment in the reviews layout, both given the same
 * intent extras. Each fragment's loading-finished callback is routed back to that fragment.
 * Picking a related product opens a new ReviewsActivity on top, so screens stack as the user
 * follows related products and Back returns along that chain.
 */
package com.dravizo.reviewikea;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;

/**
 * Shows the reviews of one product (opened with partNumber and title) above its related products.
 */
public class ReviewsActivity extends ActionBarActivity implements
		ReviewsFragment.ParentCallback, ReviewsWorkFragment.ReviewsCallbacks,
		RelatedProductsFragment.ParentCallback, RelatedProductsWorkFragment.RelatedProductsCallbacks {
	
	/**
	 * Both fields are set in onCreate on every path before any callback can use them.
	 */
	private ReviewsFragment reviewsFragment;
	private RelatedProductsFragment relatedProductsFragment;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reviews);
		
		// On recreation the fragment manager restores both fragments itself, so they are only looked up.
		FragmentManager fm = getSupportFragmentManager();
		if (savedInstanceState == null) {
			reviewsFragment = new ReviewsFragment();
			reviewsFragment.setArguments(getIntent().getExtras());
			relatedProductsFragment = new RelatedProductsFragment();
			relatedProductsFragment.setArguments(getIntent().getExtras());
			// Both fragments go in one transaction, so they are added together.
			fm.beginTransaction().add(R.id.reviews_frag, reviewsFragment).add(R.id.related_frag, relatedProductsFragment).commit();
		} else {
			reviewsFragment = (ReviewsFragment) fm.findFragmentById(R.id.reviews_frag);
			relatedProductsFragment = (RelatedProductsFragment) fm.findFragmentById(R.id.related_frag);
		}
	}
	
	
	@Override
	public void onPostExecuteReviews() {
		reviewsFragment.loadingFinished();
	}
	
	
	@Override
	public void onPostExecuteRelatedProducts() {
		relatedProductsFragment.loadingFinished();
	}
	
	
	@Override
	public void onRelatedItemSelected(Bundle b) {
		// This starts another instance of this same activity with the related product's bundle
		// instead of reloading this one.
		Intent i = new Intent(this, ReviewsActivity.class);
		i.putExtras(b);
		startActivity(i);
	}
}
