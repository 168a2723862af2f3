/*
 * Runs one product query in a retained fragment with no view, so the results survive activity
 * recreation. onCreate reads the url, category codes, display names and sort key from its
 * arguments and starts WorkTask at once. The task posts the parameters, parses the JSON into
 * ProductModel objects and sorts them by compKey. isLoading is true from onPreExecute until
 * onPostExecute or onCancelled, and ProductsFragment reads it to decide whether results are ready.
 * When the task completes without being cancelled, the attached activity is told through
 * ProductsCallbacks; detach drops that callback and cancels the task before removal.
 */
package com.dravizo.reviewikea;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/*
 * This will find reviews for products given a url
 * with arguments for a post.
 * 
 * The end result will be a list of products found
 * and their part numbers.
 */
public class ProductsWorkFragment extends Fragment {
	private ProductsCallbacks mCallbacks;
	private WorkTask mTask;
	
	/**
	 * Changed only in WorkTask's main-thread callbacks.
	 */
	public boolean isLoading = false;
	
	// the url, params, and category title
	private String url;
	/**
	 * POST pairs built in onCreate; the task appends the api_key pair before sending.
	 */
	private List<NameValuePair> params = new ArrayList<NameValuePair>();
	private String categoryName, subCategoryName;
	
	// the comparator key / value
	private int compKey = 0;
	
	// products that were completed
	private ArrayList<ProductModel> products;
	
	public String getCategoryTitle(){
		// Empty unless both names were given, for example "Top Reviews | Most Reviewed".
		return (categoryName != null && subCategoryName != null) ? categoryName + " | " + subCategoryName : "";
	}
	
	public ProductModel getProduct(int position) {
		// Returns null for a position past the end or when no list was parsed.
		return (products != null && products.size() > position) ? products.get(position) : null;
	}
	
	public ArrayList<ProductModel> getProducts() {
		return products;
	}
	
	public interface ProductsCallbacks {
		void onPostExecuteProducts();
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // The cast throws ClassCastException if the activity doesn't implement ProductsCallbacks.
        mCallbacks = (ProductsCallbacks)activity;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey("url"))
				url = args.getString("url");
			
			// The category code is sent as the department parameter, and the sub-category code as
			// category.
			if (args.containsKey("category"))
				params.add(new BasicNameValuePair("department", args.getString("category")));
			
			if (args.containsKey("subCategory"))
				params.add(new BasicNameValuePair("category", args.getString("subCategory")));
			
			if (args.containsKey("categoryName"))
				categoryName = args.getString("categoryName");
			
			if (args.containsKey("subCategoryName"))
				subCategoryName = args.getString("subCategoryName");
			
			if (args.containsKey("compKey"))
				compKey = args.getInt("compKey");
			
		}
		
	    // Tell the framework to try to keep this fragment around
	    // during a configuration change.
	    setRetainInstance(true);
	    
	    // start the worker thread
	    mTask = new WorkTask();
	    // Because the instance is retained, onCreate runs once per fragment, so a configuration
	    // change doesn't restart the query.
	    mTask.execute();
	}
	
	// drops the callback and cancels the running task
	public void detach() {
		// Clearing the callback first means a task that finishes before the cancel takes effect
		// still reports nothing.
		mCallbacks = null;
		if (mTask != null)
			mTask.cancel(true);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// A retained fragment is reattached to the new activity through onAttach, which sets the
		// callback again.
		mCallbacks = null;
	}
	
	private class WorkTask extends AsyncTask<Void, Integer, Void> {
		
		@Override
		protected void onPreExecute() {
			ProductsWorkFragment.this.isLoading = true;
		}
		
		
		@Override
		protected Void doInBackground(Void... ignore) {
			
			// complete the parameters
			String response = null;
			params.add(new BasicNameValuePair("api_key", "YOUR_API_KEY"));
			// Without a url no request is made and response stays null.
			if (url != null) response = HttpPostUtil.postData(url, params, null);

			JSONArray jsonArray = JSONUtil.createJsonArray(response);
			// A null array leaves products null, which ProductsFragment shows as the failed view.
			if (jsonArray != null) {
				products = ProductModel.createProductsFromJson(jsonArray);
				
				if (products != null) {
					// compKey 0 or any unknown value sorts by name; 1 sorts by review count, 2 by
					// last review and 3 by good count, each largest or newest first.
					switch (compKey) {
					case 0:
			        	// sort by alphabet
			        	Collections.sort(products);
						break;
					case 1:
						// sort by most reviews
						Collections.sort(products, new Comparator<ProductModel>() {
							@Override
							public int compare(ProductModel lhs, ProductModel rhs) {
								// When both counts are present, the larger comes first; a missing
								// count goes after a present one. For example, 5, null, 9 becomes
								// 9, 5, null. Two missing counts compare equal and keep their
								// order, since Collections.sort is stable.
								if (lhs != null && rhs != null) {
					                if (lhs.numReviews != null && rhs.numReviews != null) {
						                return rhs.numReviews.compareTo(lhs.numReviews);
					                }
					                // a product without the figure sorts last
					                if (lhs.numReviews != null || rhs.numReviews != null) return lhs.numReviews == null ? 1 : -1;
								}
								return 0;
							}
						});
						break;
					case 2:
						// sort by last review, newest first
						Collections.sort(products, new Comparator<ProductModel>() {
							@Override
							public int compare(ProductModel lhs, ProductModel rhs) {
								if (lhs != null && rhs != null) {
					                if (lhs.lastReview != null && rhs.lastReview != null) {
						                return rhs.lastReview.compareTo(lhs.lastReview);
					                }
					                // Same null-last rule as the review-count comparator, applied
					                // to dates with the newest first.
					                if (lhs.lastReview != null || rhs.lastReview != null) return lhs.lastReview == null ? 1 : -1;
								}
								return 0;
							}
						});
						break;
					case 3:
			        	// sort by most good
						Collections.sort(products, new Comparator<ProductModel>() {
							@Override
							public int compare(ProductModel lhs, ProductModel rhs) {
								if (lhs != null && rhs != null) {
					                if (lhs.good != null && rhs.good != null) {
						            	return rhs.good.compareTo(lhs.good);
					                }
					                if (lhs.good != null || rhs.good != null) return lhs.good == null ? 1 : -1;
								}
								return 0;
							}
						});
						break;
					default:
			        	// sort by alphabet
						Collections.sort(products);
						break;
					}
				}
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... percent) {
			// No-Op
		}
		
		@Override
		protected void onCancelled() {
			// A cancelled task never reaches onPostExecute, so isLoading is cleared here and no
			// callback fires.
			ProductsWorkFragment.this.isLoading = false;
		}
		
		@Override
		protected void onPostExecute(Void ignore) {
			// isLoading is cleared before the callback, so a handler reading it sees the finished
			// state.
			ProductsWorkFragment.this.isLoading = false;
			
			if (mCallbacks != null && !isCancelled())
				mCallbacks.onPostExecuteProducts();
		}
	}

}
