/*
 * Checks the reviews screen, opened either by clicking through the products grid or by an intent
 * with partNumber and title. It covers the grouped reviews list, the empty and failed states, and
 * reload. It also covers related products opening their own reviews, review submission, and what
 * survives recreation. The helpers build the activity, read the reviews adapter and wait until
 * both fragments stop loading.
 */
package com.dravizo.reviewikea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import shopapi.ShopApiServer;

@RunWith(RobolectricTestRunner.class)
public class ReviewsActivityTest extends ShopApiTestBase {

	/**
	 * This is the title extra of a product with no reviews and no related products, and the submit
	 * tests use this product.
	 */
	private static final String WARDROBE = "Two-door wardrobe | 202.000.01";

	/**
	 * setup runs create, start and resume, so both fragments exist and their fetches have begun.
	 */
	private static ActivityController<ReviewsActivity> reviews(String partNumber, String title) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReviewsActivity.class)
				.putExtra("partNumber", partNumber).putExtra("title", title);
		return Robolectric.buildActivity(ReviewsActivity.class, intent).setup();
	}

	private static ExpandableListAdapter reviewList(ReviewsActivity activity) {
		// The reviews fragment's expandable list uses the categories_list id.
		return ((ExpandableListView) fragment(activity, R.id.reviews_frag).getView().findViewById(R.id.categories_list)).getExpandableListAdapter();
	}

	/** The names of the reviewers in one group of the reviews list. */
	private static List<String> reviewers(ExpandableListAdapter list, int group) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildrenCount(group); i++) {
			// The children are ReviewModel objects, so the name is read from the model.
			names.add(((ReviewModel) list.getChild(group, i)).name);
		}
		return names;
	}

	private static ReviewsActivity waitForBoth(ReviewsActivity activity) throws InterruptedException {
		// The helper waits on the loading views rather than on shown, so it ends on success and
		// failure alike.
		waitUntil(() -> !fragment(activity, R.id.reviews_frag).getView().findViewById(R.id.loading).isShown()
				&& !fragment(activity, R.id.related_frag).getView().findViewById(R.id.loading).isShown());
		return activity;
	}

	@Test
	public void productClickShowsItsReviewsThenRelatedReviews() throws Exception {
		ProductsActivity products = openProducts(3, 2); // Living room > Sofas
		((android.widget.GridView) products.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		ReviewsActivity activity = waitForBoth(next(products, ReviewsActivity.class));
		assertTrue(shown(fragment(activity, R.id.reviews_frag)));

		ExpandableListAdapter list = reviewList(activity);
		// Group 0 holds the product's own reviews under its title, and group 1 holds reviews of
		// its related products.
		assertEquals(2, list.getGroupCount());
		assertEquals("Harbor sofa | 101.000.01", list.getGroup(0));
		assertEquals(Arrays.asList("Carla", "Bruno", "Anna"), reviewers(list, 0));
		assertEquals("Related Reviews", list.getGroup(1));
		assertEquals(Arrays.asList("Farid", "Elena", "Dmitri"), reviewers(list, 1));
		// Related reviews carry the formatted number of the related product, not the opened one.
		assertEquals("101.000.03", ((ReviewModel) list.getChild(1, 1)).partNumber);
	}

	@Test
	public void productWithoutReviewsOrRelatedProductsSaysSo() throws Exception {
		ReviewsActivity activity = waitForBoth(reviews("20200001", WARDROBE).get());
		ExpandableListAdapter list = reviewList(activity);
		// With no reviews there is one group, whose single child is a placeholder review with the
		// message as its title.
		assertEquals(1, list.getGroupCount());
		assertEquals("This item does not have any reviews yet.", ((ReviewModel) list.getChild(0, 0)).title);
		// A product without related products leaves the related fragment in its failed state.
		assertTrue(failed(fragment(activity, R.id.related_frag)));
	}

	@Test
	public void failedFetchShowsReloadWhichFetchesAgain() throws Exception {
		// Both fetches start while the server is down, so both fragments fail.
		int port = stopApiKeepingPort();
		ReviewsActivity activity = waitForBoth(reviews("10100001", "Harbor sofa | 101.000.01").get());
		Fragment reviews = fragment(activity, R.id.reviews_frag);
		Fragment related = fragment(activity, R.id.related_frag);
		assertTrue(failed(reviews));
		assertTrue(failed(related));

		api = ShopApiServer.start(port);
		// Each fragment has its own reload button, so both are clicked.
		activity.findViewById(R.id.reload_reviews).performClick();
		activity.findViewById(R.id.reload_related).performClick();
		waitUntil(() -> shown(reviews) && shown(related));
		assertEquals(Arrays.asList("Carla", "Bruno", "Anna"), reviewers(reviewList(activity), 0));
	}

	@Test
	public void relatedProductsShowAndOpenTheirOwnReviews() throws Exception {
		ReviewsActivity activity = waitForBoth(reviews("10100001", "Harbor sofa | 101.000.01").get());
		assertTrue(shown(fragment(activity, R.id.related_frag)));
		// This product has two related products, one row each.
		ListView list = (ListView) activity.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Linden armchair", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("101.000.03", ((TextView) row.findViewById(R.id.number)).getText().toString());
		assertEquals(3f, ((RatingBar) row.findViewById(R.id.ratingBar)).getRating(), 0f);
		ImageView image = (ImageView) row.findViewById(R.id.image);
		// The row image is waited on the same way as grid thumbnails, until the placeholder
		// drawable is replaced.
		waitUntil(() -> !(image.getDrawable() instanceof RelatedProductsFragment.AsyncDrawable));
		assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);

		// Row 1 is the second related product, and its reviews open in a new activity.
		list.performItemClick(null, 1, 0);
		ReviewsActivity meadow = waitForBoth(next(activity, ReviewsActivity.class));
		assertEquals("Meadow sofa | 101.000.02", reviewList(meadow).getGroup(0));
		assertEquals(Arrays.asList("Dmitri"), reviewers(reviewList(meadow), 0));
	}

	private static SubmitReviewActivity fillIn(ReviewsActivity reviews, String name, String title, String review, int rank) {
		// The submit button on the reviews screen opens the form for the same product.
		reviews.findViewById(R.id.submitButton).performClick();
		SubmitReviewActivity activity = next(reviews, SubmitReviewActivity.class);
		// The form shows the title extra it was given.
		assertEquals(WARDROBE, ((TextView) activity.findViewById(R.id.product_title)).getText().toString());
		((EditText) activity.findViewById(R.id.name)).setText(name);
		((EditText) activity.findViewById(R.id.title)).setText(title);
		((EditText) activity.findViewById(R.id.review)).setText(review);
		((RatingBar) activity.findViewById(R.id.ratingBar)).setRating(rank);
		// This starts the background post, and the caller waits for its outcome.
		activity.findViewById(R.id.submitButton).performClick();
		return activity;
	}

	@Test
	public void submittedReviewShowsWhenTheReviewsOpenAgain() throws Exception {
		SubmitReviewActivity submit = fillIn(waitForBoth(reviews("20200001", WARDROBE).get()), "Zoe", "Roomy", "Holds all our coats.", 4);
		// On success the activity calls finish, so isFinishing turns true once onPostExecute has
		// run.
		waitUntil(submit::isFinishing);
		assertEquals("Thank you for your review.", ShadowToast.getTextOfLatestToast());

		// A fresh reviews screen fetches again from the server and now shows the stored review as
		// its only child.
		ExpandableListAdapter list = reviewList(waitForBoth(reviews("20200001", WARDROBE).get()));
		ReviewModel review = (ReviewModel) list.getChild(0, 0);
		assertEquals(1, list.getChildrenCount(0));
		assertEquals(Arrays.asList("Zoe", "Roomy", "Holds all our coats.", 4), Arrays.asList(review.name, review.title, review.review, review.rank));
	}

	@Test
	public void reviewWithAnEmptyFieldIsNotStoredAndTheFormStays() throws Exception {
		// The title is left empty here, so the post must come back null for the failure toast to
		// show.
		SubmitReviewActivity submit = fillIn(waitForBoth(reviews("20200001", WARDROBE).get()), "Zoe", "", "Holds all our coats.", 4);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The review could not be sent.", ShadowToast.getTextOfLatestToast());
		// The form stays open for another try.
		assertFalse(submit.isFinishing());

		ExpandableListAdapter list = reviewList(waitForBoth(reviews("20200001", WARDROBE).get()));
		// Reopening still shows the no-reviews placeholder, so nothing was stored.
		assertEquals("This item does not have any reviews yet.", ((ReviewModel) list.getChild(0, 0)).title);
	}

	@Test
	public void recreatedScreenShowsTheSameDataWithoutNewRequest() throws Exception {
		ActivityController<ReviewsActivity> controller = reviews("10100001", "Harbor sofa | 101.000.01");
		waitForBoth(controller.get());
		// The server is stopped before recreate, so any new request would fail and the checks
		// below could not pass.
		api.stop(0);
		// Recreation runs onCreate with saved state, so the fragments are looked up rather than
		// made anew.
		controller.recreate();
		// idle runs the pending main-thread work so the restored views settle before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		ReviewsActivity activity = controller.get();
		assertTrue(shown(fragment(activity, R.id.reviews_frag)));
		assertTrue(shown(fragment(activity, R.id.related_frag)));
		assertEquals(Arrays.asList("Carla", "Bruno", "Anna"), reviewers(reviewList(activity), 0));
		assertEquals(2, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
	}
}
