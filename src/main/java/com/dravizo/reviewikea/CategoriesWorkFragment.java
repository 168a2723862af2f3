/*
 * Downloads the category list on a background AsyncTask inside a retained fragment without UI, so
 * the data and the running task survive activity re-creation. onCreate starts the task;
 * onPostExecute clears isLoading and tells the attached activity through CategoriesCallbacks,
 * which then reads the result through getCategories or getCategory. The list stays null until a
 * response parses.
 */
package com.dravizo.reviewikea;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CategoriesWorkFragment extends Fragment {
	
	public interface CategoriesCallbacks {
	    void onPostExecuteCategories();
	}

	private WorkTask mTask;
	private CategoriesCallbacks mCallbacks;
	private ArrayList<CategoryModel> categories;
	/**
	 * True from onPreExecute until onPostExecute; CategoriesFragment reads it after re-creation to
	 * decide whether to wait or show data.
	 */
	public boolean isLoading;
	
	
	public CategoryModel getCategory(int i) {
		// With three categories, getCategory(3) returns null instead of throwing.
		return categories != null && categories.size() > i ? categories.get(i) : null;
	}
	
	
	public ArrayList<CategoryModel> getCategories() {
		return categories;
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException when the activity does not implement CategoriesCallbacks.
		mCallbacks = (CategoriesCallbacks) activity;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeping the instance across configuration changes means onCreate, and so the download,
		// runs once per instance.
		setRetainInstance(true);
		mTask = new WorkTask();
		mTask.execute();
	}
	
	
	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}
	
	
	private class WorkTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			isLoading = true;
		}
		
		@Override
		protected Void doInBackground(Void... ignore) {
			List<NameValuePair> data = new ArrayList<NameValuePair>();
    		data.add(new BasicNameValuePair("api_key", "YOUR_API_KEY"));
			// If the response does not parse, the object is null and categories keeps its previous
			// value.
			String response = HttpPostUtil.postData("http://shop-catalog.example/api/categories", data, null);
			JSONObject jsonObject = JSONUtil.createJsonObject(response);
			if (jsonObject != null) {
				// Create categories array
				categories = CategoryModel.createCategoriesFromJson(jsonObject);
				// Sort by category name
				Collections.sort(categories);
				
				// Add top reviews as first item
				CategoryModel topReviews = new CategoryModel();
				// A built-in first group whose sentinel slugs MainActivity matches to choose a
				// ranking endpoint and compKey.
				topReviews.name = "Top Reviews";
				topReviews.slug = "__TOPREVIEW__";
				ArrayList<SubCategoryModel> menuItems = new ArrayList<SubCategoryModel>();
				SubCategoryModel mostReviewed = new SubCategoryModel();
				mostReviewed.name = "Most Reviewed";
				mostReviewed.slug = "__MOSTREVIEWED__";
				SubCategoryModel recentReviews = new SubCategoryModel();
				recentReviews.name = "Recent Reviews";
				recentReviews.slug = "__RECENTREVIEWS__";
				SubCategoryModel mostHelpful = new SubCategoryModel();
				mostHelpful.name = "Most Helpful";
				mostHelpful.slug = "__MOSTHELPFUL__";
				menuItems.add(mostReviewed);
				menuItems.add(recentReviews);
				menuItems.add(mostHelpful);
				topReviews.subCategories = menuItems;
				// Inserted after sorting so it stays at index 0 whatever its name.
				categories.add(0, topReviews);
			}
			return null;
		}
		
		
		@Override
		protected void onProgressUpdate(Integer... percent) {
		}
		
		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Void ignore) {
			isLoading = false;
			// Skipped when no activity is attached; CategoriesFragment then checks isLoading in
			// onActivityCreated instead.
			if (mCallbacks != null) {
				mCallbacks.onPostExecuteCategories();
			}
		}
	}
}
