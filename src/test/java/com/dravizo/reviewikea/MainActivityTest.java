package com.dravizo.reviewikea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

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
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(" REVIEW IKEA", activity.getSupportActionBar().getTitle());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.categories_frag) instanceof CategoriesFragment);
		assertTrue(activity.findViewById(R.id.adViewMain) instanceof AdView);

		waitUntil(() -> activity.findViewById(R.id.main_layout).getVisibility() == View.VISIBLE);
		ExpandableListAdapter list = ((ExpandableListView) activity.findViewById(R.id.categories_list)).getExpandableListAdapter();
		String[] groups = { "Top Reviews", "Bedroom", "Kitchen", "Living room" };
		assertEquals(groups.length, list.getGroupCount());
		for (int i = 0; i < groups.length; i++) {
			assertEquals(groups[i], list.getGroup(i));
		}
		assertEquals("MOST REVIEWED", list.getChild(0, 0));
		assertEquals("RECENT REVIEWS", list.getChild(0, 1));
		assertEquals("MOST HELPFUL", list.getChild(0, 2));
		assertEquals(3, list.getChildrenCount(3));
		assertEquals("BOOKCASES", list.getChild(3, 0));
		assertEquals("LAMPS", list.getChild(3, 1));
		assertEquals("SOFAS", list.getChild(3, 2));
	}

	@Test
	public void failedFetchShowsReloadWhichFetchesAgain() throws Exception {
		int port = api.getAddress().getPort();
		api.stop(0);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> activity.findViewById(R.id.failed).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.main_layout).getVisibility());

		api = ShopApiServer.start(port);
		activity.findViewById(R.id.reload_categories).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
		waitUntil(() -> activity.findViewById(R.id.main_layout).getVisibility() == View.VISIBLE);
		assertEquals(4, ((ExpandableListView) activity.findViewById(R.id.categories_list)).getExpandableListAdapter().getGroupCount());
	}
}
