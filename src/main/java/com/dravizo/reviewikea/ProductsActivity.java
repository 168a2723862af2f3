/*
 * Hosts a single ProductsFragment in a FrameLayout built in code and answers its callbacks. When
 * loading ends it tells the fragment, and when a product is picked it opens ReviewsActivity with
 * that product's bundle. The intent extras become the fragment's arguments unchanged.
 */
package com.dravizo.reviewikea;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.FrameLayout;

/**
 * Shows one product list on a screen without the products pane. MainActivity opens it with the
 * bundle that it would give the pane.
 */
public class ProductsActivity extends ActionBarActivity implements
		ProductsFragment.ParentCallback, ProductsWorkFragment.ProductsCallbacks {
	
	/**
	 * This is set in onCreate on both paths, so the callbacks can rely on it.
	 */
	private ProductsFragment productsFragment;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout productsFrag = new FrameLayout(this);
		// The frame needs this id so the add transaction and the later lookup find the same
		// container.
		productsFrag.setId(R.id.products_frag);
		setContentView(productsFrag);
		
		// On recreation the fragment manager restores the fragment itself, so it is only looked up.
		if (savedInstanceState == null) {
			productsFragment = new ProductsFragment();
			productsFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.products_frag, productsFragment).commit();
		} else {
			productsFragment = (ProductsFragment) getSupportFragmentManager().findFragmentById(R.id.products_frag);
		}
	}
	
	
	@Override
	public void onPostExecuteProducts() {
		productsFragment.loadingFinished();
	}
	
	
	@Override
	public void onProductItemSelected(Bundle b) {
		Intent i = new Intent(this, ReviewsActivity.class);
		// The bundle is passed on as given, so it must carry what ReviewsActivity reads.
		i.putExtras(b);
		startActivity(i);
	}
}
