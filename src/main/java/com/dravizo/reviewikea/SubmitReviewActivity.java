/*
 * Shows a review form for one product. On submit it collects the fields into name-value pairs and
 * posts them through HttpPostUtil on a background AsyncTask. Back on the main thread, a null reply
 * shows a failure toast and keeps the form. Any other reply shows a thanks toast and closes the
 * screen.
 */
package com.dravizo.reviewikea;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Takes a new review of one product (opened with partNumber and title) and posts it. The form
 * stays when the post gets no answer.
 */
public class SubmitReviewActivity extends ActionBarActivity {
	
	private String partNumber;
	private EditText name;
	private EditText title;
	private EditText review;
	private RatingBar ratingBar;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.submit_review);
		
		// This is read once here, and the click handler sends it as the id field.
		partNumber = getIntent().getStringExtra("partNumber");
		((TextView) findViewById(R.id.product_title)).setText(getIntent().getStringExtra("title"));
		name = (EditText) findViewById(R.id.name);
		title = (EditText) findViewById(R.id.title);
		review = (EditText) findViewById(R.id.review);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		findViewById(R.id.submitButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field texts are read at click time, and empty fields are sent as empty
				// strings.
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("id", partNumber));
				data.add(new BasicNameValuePair("name", name.getText().toString()));
				data.add(new BasicNameValuePair("title", title.getText().toString()));
				data.add(new BasicNameValuePair("review", review.getText().toString()));
				// The cast drops any fraction, so a rating of 3.5 is sent as 3.
				data.add(new BasicNameValuePair("rank", String.valueOf((int) ratingBar.getRating())));
				data.add(new BasicNameValuePair("api_key", "YOUR_API_KEY"));
				// Each click starts its own task with its own list.
				new SubmitTask().execute(data);
			}
		});
	}
	
	
	private class SubmitTask extends AsyncTask<List<NameValuePair>, Void, String> {
		
		@Override
		protected String doInBackground(List<NameValuePair>... data) {
			// Only the first list is used, and no extra headers are sent.
			return HttpPostUtil.postData("http://service.example/api/submit-review", data[0], null);
		}
		
		@Override
		protected void onPostExecute(String response) {
			// Null covers both a failed request and a non-200 reply, while an empty 200 body still
			// counts as sent.
			if (response == null) {
				Toast.makeText(SubmitReviewActivity.this, R.string.review_not_sent, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(SubmitReviewActivity.this, R.string.review_sent, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
}
