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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Headless fragment that loads the reviews once per instance and keeps the result across
 * configuration changes.
 */
public class ReviewsWorkFragment extends Fragment {

	/**
	 * Hold a reference to the parent Activity so we can report the
	 * task's current progress and results. The Android framework
	 * will pass us a reference to the newly created Activity after
	 * each configuration change.
	 */
	private ReviewsCallbacks mCallbacks;
	
	
	private List<NameValuePair> params = new ArrayList<NameValuePair>();
	private String url;
	private WorkTask mTask;
	public boolean isLoading = false;
	private ArrayList<ReviewContainer> reviewContainers;
	private String partNumber;
	private String title = "Reviews";


	public ReviewContainer getReviewContainer(int position) {
		return reviewContainers.get(position);
	}
	public ArrayList<ReviewContainer> getReviewContainers() {
		return reviewContainers;
	}
	
	
	/**
	 * Detach the work fragment, the current runnung task and reset the callback
	 */
	public void detach() {
		mCallbacks = null;
		if (mTask != null) {
			mTask.cancel(true);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity is re-passed after each recreation, and this cast throws if it does not
		// implement ReviewsCallbacks.
		mCallbacks = (ReviewsCallbacks) activity;
	}


	/**
	 * This fragment contains a worker task
	 * which will execute our data retrieval code.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get the arguments
		Bundle b = this.getArguments();
		if (b != null) {
			if (b.containsKey("partNumber")) {
				// The part number is sent as the "id" request parameter.
				this.params.add( new BasicNameValuePair("id", b.getString("partNumber")));	
			}
			if (b.containsKey("title")) {
				this.title = b.getString("title");	
			}
		}

		// Retaining keeps this instance and its running task when the activity is recreated.
		// onCreate then runs only once, so the request is not repeated.
		this.setRetainInstance(true);
		
		mTask = new WorkTask();
		mTask.execute();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}





	/**
	 * The callback interface through which the fragment will report the
	 * task's progress and results back to the Activity.
	 */
	public interface ReviewsCallbacks {
		void onPostExecuteReviews();
	}

	/**
	 * The actual background task that will perform data loading
	 * and processing. Note that we don't publish any progress,
	 * although it wouldn't be hard to do so. We only report when
	 * the task is complete.
	 */
	private class WorkTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work starts, so a host checking
			// isLoading sees true for the whole request.
			isLoading = true;
		}

		@Override
		protected Void doInBackground(Void... ignore) {

			// Add the API key
			params.add( new BasicNameValuePair("api_key", "YOUR_API_KEY"));

			// Post the data
			String response = HttpPostUtil.postData("http://service.example/api/reviews", params, null);

			// On a null response reviewContainers stays null, which the host shows as the failed
			// view.
			if (response != null) {

				reviewContainers = new ArrayList<ReviewContainer>();
				ReviewContainer r1 = new ReviewContainer();
				r1.name = title;
				ReviewContainer r2 = new ReviewContainer();
				r2.name = "Related Reviews";				
				
				// Convert the string to a JSON object
				JSONObject jsonObject = JSONUtil.createJsonObject(response);
				JSONArray jsonReviews = null, jsonRelatedReviews = null;
				
				// Try to read the reviews for this product
				try {
					jsonReviews = jsonObject.getJSONArray("reviews");
				}
				catch (Exception e) {
					// Reviews array not found, nothing to do
				}
				
				// Try to read the reviews for the related products
				try {
					jsonRelatedReviews = jsonObject.getJSONArray("related_reviews");
				}
				catch (Exception e) {
					// Related reviews array not found, nothing to do
				}
				
				// All non-empty reviews
				if (jsonReviews != null) {
					ArrayList<ReviewModel> reviews = ReviewModel.createReviewsFromJson(jsonReviews);
					Collections.sort(reviews);
					r1.reviews = reviews;
				}
				if (jsonRelatedReviews != null) {
					ArrayList<ReviewModel> relatedReviews = ReviewModel.createReviewsFromJson(jsonRelatedReviews);
					Collections.sort(relatedReviews);
					r2.reviews = relatedReviews;
				}
				
				// If there are no reiviews for the current product, create a dummy entry
				if (r1.reviews == null || r1.reviews.size() == 0) {
					ReviewModel r = new ReviewModel();
					r.title = "This item does not have any reviews yet.";
					if (r1.reviews == null) {
						r1.reviews = new ArrayList<ReviewModel>();
					}
					r1.reviews.add(r);
				}
				
				reviewContainers.add(r1);

				// If there are no related reviews, don't add them to the list
				if (r2.reviews != null && r2.reviews.size() != 0) {
					reviewContainers.add(r2);
				}
			}		
			
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... percent) {
			// We could check the progress here, and update a bar or something
		}

		@Override
		protected void onCancelled() {
			isLoading = false;
		}

		@Override
		protected void onPostExecute(Void ignore) {
			// AsyncTask skips this method after cancel, so a detached instance never reports. With
			// no attached host the result is kept and picked up in the host's onActivityCreated.
			isLoading = false;
			
			if (mCallbacks != null) {
				mCallbacks.onPostExecuteReviews();
			}
		}
	}
}
