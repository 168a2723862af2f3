/*
 * Checks the main screen against the API test server. It covers the title, the categories fragment
 * and the ad view, and the categories list with Top Reviews first and departments sorted by name.
 * It also covers reload after a failed fetch, search opening a products screen, and the About menu
 * item.
 */
package com.dravizo.reviewikea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.android.gms.ads.AdView;

import shopapi.ShopApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ShopApiTestBase {

	@Test
	public void startsWithTopReviewsThenDepartmentsSortedByName() throws Exception {
		MainActivity activity = startMain();
		// The expected title starts with a space, and the match is exact.
		assertEquals(" REVIEW IKEA", activity.getSupportActionBar().getTitle());
		assertTrue(fragment(activity, R.id.categories_frag) instanceof CategoriesFragment);
		assertTrue(activity.findViewById(R.id.adViewMain) instanceof AdView);

		ExpandableListAdapter list = ((ExpandableListView) activity.findViewById(R.id.categories_list)).getExpandableListAdapter();
		String[] groups = { "Top Reviews", "Bedroom", "Kitchen", "Living room" };
		// There are four groups: Top Reviews first, then three departments in name order.
		assertEquals(groups.length, list.getGroupCount());
		for (int i = 0; i < groups.length; i++) {
			assertEquals(groups[i], list.getGroup(i));
		}
		assertEquals(Arrays.asList("MOST REVIEWED", "RECENT REVIEWS", "MOST HELPFUL"),
				Arrays.asList(list.getChild(0, 0), list.getChild(0, 1), list.getChild(0, 2)));
		// Group 3 is Living room, and its three children come back upper-cased and sorted by name.
		assertEquals(3, list.getChildrenCount(3));
		assertEquals(Arrays.asList("BOOKCASES", "LAMPS", "SOFAS"),
				Arrays.asList(list.getChild(3, 0), list.getChild(3, 1), list.getChild(3, 2)));
	}

	@Test
	public void failedFetchShowsReloadWhichFetchesAgain() throws Exception {
		// The server is stopped before the activity is built, so the first categories fetch fails;
		// the port is kept to restart on the same address.
		int port = stopApiKeepingPort();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Fragment categories = fragment(activity, R.id.categories_frag);
		waitUntil(() -> failed(categories));

		// The server must come back on the same port because the proxy properties still point
		// there.
		api = ShopApiServer.start(port);
		activity.findViewById(R.id.reload_categories).performClick();
		// Right after the click the loading view is up, before the looper runs the new fetch.
		assertTrue(categories.getView().findViewById(R.id.loading).isShown());
		waitUntil(() -> shown(categories));
		assertEquals(4, ((ExpandableListView) activity.findViewById(R.id.categories_list)).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void searchListsMatchingProductsSortedByName() throws Exception {
		MainActivity main = startMain();
		search(main, "TABLE");
		ProductsActivity activity = next(main, ProductsActivity.class);
		Fragment products = fragment(activity, R.id.products_frag);
		waitUntil(() -> shown(products));
		// The footer names the search and the query, and the two matching products come in name
		// order.
		assertEquals("Search | TABLE", text(products, R.id.footer_text));
		assertEquals(Arrays.asList("Extendable table", "Round dining table"), productNames(activity));
	}

	@Test
	public void aboutItemOpensAbout() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// clickMenuItem passes the item to the activity's menu handling, as a tap would.
		shadowOf(main).clickMenuItem(R.id.about);
		AboutActivity about = next(main, AboutActivity.class);
		// AboutActivity sets a bare TextView as its content, so it is the first child of
		// android.R.id.content.
		TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(about.getString(R.string.about_text), text.getText().toString());
	}
}
