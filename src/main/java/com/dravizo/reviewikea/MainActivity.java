/*
 * Hosts the category list and, in a two-pane layout, a products pane, and it forwards callbacks
 * between the fragments. A subcategory tap or a search builds a bundle with names and a request
 * url. With two panes that bundle goes into a fresh ProductsFragment; with one pane it starts
 * ProductsActivity. The work fragments' completion callbacks are passed to the matching list
 * fragment. Back first hides an open products pane and then finishes, and the banner ad follows
 * the pause, resume and destroy lifecycle.
 */
package com.dravizo.reviewikea;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.net.URLEncoder;

public class MainActivity extends ActionBarActivity implements
		CategoriesWorkFragment.CategoriesCallbacks, CategoriesFragment.ParentCallbacks,
		ProductsFragment.ParentCallback, ProductsWorkFragment.ProductsCallbacks,
		SearchView.OnQueryTextListener {
	
	private FrameLayout categoriesFrag;
	private FrameLayout productsFrag;
	private CategoriesFragment categoriesFragment;
	private ProductsFragment productsFragment;
	/**
	 * Set after Back hides the products pane so the next Back finishes; cleared whenever a
	 * selection or search shows the pane again.
	 */
	private boolean productFragmentCollapse = false;
	private AdView adView;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setTitle(" REVIEW IKEA");
		actionBar.setIcon(R.drawable.header_icon);
		// appcompat-v7 25 shows the icon only with the home display option.
		actionBar.setDisplayShowHomeEnabled(true);
		
		categoriesFrag = (FrameLayout) findViewById(R.id.categories_frag);
		productsFrag = (FrameLayout) findViewById(R.id.products_frag);
		
		// After re-creation the fragment manager restores the fragment, so it is looked up here
		// instead of being added a second time.
		if (savedInstanceState == null) {
			categoriesFragment = new CategoriesFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.categories_frag, categoriesFragment).commit();
        } else {
        	categoriesFragment = (CategoriesFragment) getSupportFragmentManager().findFragmentById(R.id.categories_frag); 
        }
		
		// The layout holding products_frag decides two-pane mode; in one pane productsFragment
		// stays null, which sends selections to ProductsActivity.
		if (findViewById(R.id.products_frag) != null) {
			// Two-pane layout: reuse the products fragment or add a new one
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.products_frag);
			if (f != null && f instanceof ProductsFragment) {
				productsFragment = (ProductsFragment) f;
			} else {
				productsFragment = new ProductsFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.products_frag, productsFragment).commit();
			}
		}
		
		// Load ad
		adView = (AdView) this.findViewById(R.id.adViewMain);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}
	
	
	@Override
	public void onCategoryItemSelected(Bundle b) {
		if (productsFrag != null) {
			productsFrag.setVisibility(View.VISIBLE);
			productFragmentCollapse = false;
		}
		int groupPosition = b.getInt("groupPosition");
		int childPosition = b.getInt("childPosition");
		// The positions come from CategoriesFragment's click bundle and are looked up again, which
		// assumes the list has not changed since the click.
		CategoryModel category = categoriesFragment.getCategory(groupPosition);
		SubCategoryModel subCategory = category.subCategories.get(childPosition);
		Bundle bundle = new Bundle();
		bundle.putString("category", category.slug);
		bundle.putString("subCategory", subCategory.slug);
		bundle.putString("categoryName", category.name);
		bundle.putString("subCategoryName", subCategory.name);
		// The Top Reviews sentinel slugs choose a ranking endpoint with compKey 1, 2 or 3; any
		// other slug uses the products endpoint and puts no compKey.
		if (subCategory.slug.equalsIgnoreCase("__MOSTREVIEWED__")) {
			bundle.putString("url", "http://shop-catalog.example/api/most-reviewed");
			bundle.putInt("compKey", 1);
		} else if (subCategory.slug.equalsIgnoreCase("__RECENTREVIEWS__")) {
			bundle.putString("url", "http://shop-catalog.example/api/recent-reviews");
			bundle.putInt("compKey", 2);
		} else if (subCategory.slug.equalsIgnoreCase("__MOSTHELPFUL__")) {
			bundle.putString("url", "http://shop-catalog.example/api/most-helpful");
			bundle.putInt("compKey", 3);
		} else {
			bundle.putString("url", "http://shop-catalog.example/api/products");
		}
		
		if (productsFragment == null) {
			Intent i = new Intent(this, ProductsActivity.class);
			i.putExtras(bundle);
			startActivity(i);
		} else {
			// A fragment's arguments are fixed once it is added, so the old fragment is cleaned up
			// and removed and a new one carries the bundle.
			productsFragment.cleanUp();
		    getSupportFragmentManager().beginTransaction().remove(productsFragment).commit();
		    productsFragment = new ProductsFragment();
		    productsFragment.setArguments(bundle);
		    getSupportFragmentManager().beginTransaction().add(R.id.products_frag, productsFragment).commit();
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
	    getMenuInflater().inflate(R.menu.actions, menu);
	    MenuItem searchItem = menu.findItem(R.id.search);
	    SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
	    if (searchView != null) {
	    	searchView.setOnQueryTextListener(this);
	    }
	    return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            return true;
	        case R.id.search:
	            onSearchRequested();
	            return true;
	        case R.id.about:
	            Intent i = new Intent(this, AboutActivity.class);
	            startActivity(i);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	
	@Override
	public void onPostExecuteCategories() {
		categoriesFragment.loadingFinished();
	}
	
	
	@Override
	public void onPostExecuteProducts() {
		if (productsFragment != null) {
			productsFragment.loadingFinished();
		}
	}
	
	
	@Override
	public void onProductItemSelected(Bundle b) {
		Intent i = new Intent(this, ReviewsActivity.class);
		i.putExtras(b);
		this.startActivity(i);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // With two panes, the first Back hides the products pane and the second finishes; false is
	    // returned for every key.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	if (productsFrag == null) {
	    		// One Pane - Finish Activity
	    		finish();
	    	} else {
	    		if (productFragmentCollapse) {
	    			// Finish Activity if panel is collapsed
	    			finish();
	    		} else {	
	    			productFragmentCollapse = true;
	    			productsFrag.setVisibility(View.GONE);
	    		}
	    	}
	    }
		return false;
	}


	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}


	@Override
	public boolean onQueryTextSubmit(String query) {
		// Hide the keyboard
		InputMethodManager inputManager = (InputMethodManager)
	    getSystemService(Context.INPUT_METHOD_SERVICE);

		View v = getCurrentFocus();
		if (v != null) {
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		// Start search
		Bundle bundle = new Bundle();
		bundle.putString("categoryName", "Search");
		bundle.putString("subCategoryName", query);
		// The one-argument encode uses the platform default charset; "desk lamp" becomes
		// "desk+lamp" before it is appended to the search url.
		String search = URLEncoder.encode(query);	
		bundle.putString("url", "http://shop-catalog.example/api/search/value/" + search);
		
		if (productsFragment == null) {
			Intent i = new Intent(this, ProductsActivity.class);
			i.putExtras(bundle);
			startActivity(i);
		} else {
			productsFragment.cleanUp();
		    getSupportFragmentManager().beginTransaction().remove(productsFragment).commit();
		    productsFragment = new ProductsFragment();
		    productsFragment.setArguments(bundle);
		    getSupportFragmentManager().beginTransaction().add(R.id.products_frag, productsFragment).commit();
		    productFragmentCollapse = false;
		    // Shown again because an earlier Back may have hidden the pane.
		    productsFrag.setVisibility(View.VISIBLE);
		}
		return false;
	}
	
	
	@Override
	public void onDestroy() {
	    if (adView != null) {
	    	// Releases the ad view before the activity is torn down.
	    	adView.destroy();
	    }
	    super.onDestroy();
	}

	
	@Override
	public void onResume() {
	    super.onResume();
	    if (adView != null) {
	    	// Resumes ad refresh that onPause stopped.
	    	adView.resume();
	    }
	}

	
	@Override
	public void onPause() {
	    if (adView != null) {
	    	// Pauses the ad before the activity pauses.
	    	adView.pause();
	    }
	    super.onPause();
	}
}
