/*
 * Drives the products screen, from the main list or from a direct intent, against the API test
 * server. It checks a sub-category's sorted products and grid cells and the empty message. It also
 * checks reload after a failed fetch, the three Top Reviews orders, and where products missing the
 * sort figures end up.
 */
package com.dravizo.reviewikea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shopapi.ShopApiServer;

@RunWith(RobolectricTestRunner.class)
public class ProductsActivityTest extends ShopApiTestBase {

	@Test
	public void subCategoryShowsItsProductsWithNumberRatingAndThumbnail() throws Exception {
		ProductsActivity activity = openProducts(3, 2); // Living room > Sofas
		Fragment products = fragment(activity, R.id.products_frag);
		assertEquals("Living room | Sofas", text(products, R.id.footer_text));
		assertEquals(Arrays.asList("Harbor sofa", "Linden armchair", "Meadow sofa"), productNames(activity));

		// The grid adapter holds the same three products, so position 0 is the first name above.
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		assertEquals(3, grid.getAdapter().getCount());
		View cell = grid.getAdapter().getView(0, null, grid);
		assertEquals("Harbor sofa", ((TextView) cell.findViewById(R.id.cell_label)).getText().toString());
		assertEquals("101.000.01", ((TextView) cell.findViewById(R.id.cell_number)).getText().toString());
		// The cell's rating bar shows the product's average rank.
		assertEquals(4f, ((RatingBar) cell.findViewById(R.id.ratingBar)).getRating(), 0f);
		ImageView image = (ImageView) cell.findViewById(R.id.cell_image);
		// The thumbnail loads off the main thread, and the AsyncDrawable placeholder stays until
		// the bitmap arrives, so the test waits for it to be replaced.
		waitUntil(() -> !(image.getDrawable() instanceof ProductsFragment.AsyncDrawable));
		assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);
	}

	@Test
	public void emptySubCategoryShowsNoProductsFound() throws Exception {
		ProductsActivity activity = openProducts(3, 1); // Living room > Lamps
		// With no products the message shows and the grid is hidden.
		assertTrue(activity.findViewById(R.id.no_products_found).isShown());
		assertFalse(activity.findViewById(R.id.gridview).isShown());
	}

	@Test
	public void failedFetchShowsReloadWhichFetchesAgain() throws Exception {
		MainActivity main = startMain();
		clickChild(main, 1, 0); // Bedroom > Beds
		// The server stops after the click but before the products screen is built, so only the
		// products fetch fails.
		int port = stopApiKeepingPort();
		ProductsActivity activity = next(main, ProductsActivity.class);
		Fragment products = fragment(activity, R.id.products_frag);
		waitUntil(() -> failed(products));

		api = ShopApiServer.start(port);
		activity.findViewById(R.id.reload_products).performClick();
		waitUntil(() -> shown(products));
		// After reload the list for that sub-category loads in name order.
		assertEquals(Arrays.asList("Oak bed frame", "Pine bunk bed"), productNames(activity));
	}

	@Test
	public void topReviewsListsSortByMostReviewsNewestReviewAndMostGoodVotes() throws Exception {
		// There is one expected list per Top Reviews child, in the order of the footers below, all
		// drawn from the same nine products.
		List<List<String>> expected = Arrays.asList(
				Arrays.asList("Steel frying pan", "Harbor sofa", "Linden armchair", "Oak bed frame", "Meadow sofa",
						"Tall bookcase", "Pine bunk bed", "Cast iron pot", "Round dining table"),
				Arrays.asList("Cast iron pot", "Meadow sofa", "Oak bed frame", "Pine bunk bed", "Harbor sofa",
						"Tall bookcase", "Steel frying pan", "Linden armchair", "Round dining table"),
				Arrays.asList("Meadow sofa", "Round dining table", "Oak bed frame", "Cast iron pot", "Harbor sofa",
						"Steel frying pan", "Tall bookcase", "Linden armchair", "Pine bunk bed"));
		String[] footers = { "Top Reviews | Most Reviewed", "Top Reviews | Recent Reviews", "Top Reviews | Most Helpful" };
		MainActivity main = startMain();
		// Each click on the main list starts a new ProductsActivity, and next builds it from the
		// latest started intent.
		for (int child = 0; child < 3; child++) {
			clickChild(main, 0, child);
			ProductsActivity activity = next(main, ProductsActivity.class);
			Fragment products = fragment(activity, R.id.products_frag);
			waitUntil(() -> shown(products));
			assertEquals(footers[child], text(products, R.id.footer_text));
			assertEquals(expected.get(child), productNames(activity));
		}
	}

	@Test
	public void topReviewsSortProductsWithoutTheFigureLast() throws Exception {
		// Two products have every figure, with Newer ahead on each; the third has only avg_rank.
		byte[] body = ("[{\"name\":\"Older\",\"avg_rank\":1,\"num_reviews\":1,\"good\":1,\"date_created\":\"2026-01-01 00:00:00\"},"
				+ "{\"name\":\"Unreviewed\",\"avg_rank\":0},"
				+ "{\"name\":\"Newer\",\"avg_rank\":1,\"num_reviews\":2,\"good\":2,\"date_created\":\"2026-02-01 00:00:00\"}]")
				.getBytes(StandardCharsets.UTF_8);
		// An extra context on the running server serves this body, and the proxy sends the url
		// extra below to it.
		api.createContext("/api/partly-reviewed", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// Each compKey from 1 to 3 must give the same order, with the product that lacks the
		// figures last.
		for (int compKey = 1; compKey <= 3; compKey++) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductsActivity.class)
					.putExtra("url", "http://shop-catalog.example/api/partly-reviewed").putExtra("compKey", compKey);
			ProductsActivity activity = Robolectric.buildActivity(ProductsActivity.class, intent).setup().get();
			waitUntil(() -> shown(fragment(activity, R.id.products_frag)));
			assertEquals(Arrays.asList("Newer", "Older", "Unreviewed"), productNames(activity));
		}
	}
}
