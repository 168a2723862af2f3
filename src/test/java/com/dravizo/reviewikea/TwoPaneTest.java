/*
 * Robolectric tests of the main activity's two-pane layout on a large screen, where choosing a
 * list shows it in the pane beside the categories rather than starting another activity. They
 * drive the screen through helpers of ShopApiTestBase and check the footer text and product names
 * shown in the products pane. The first test walks through the default list, a category choice,
 * back presses and a search. The second checks that recreating the activity restores both panes
 * with the same data.
 */
package com.dravizo.reviewikea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class TwoPaneTest extends ShopApiTestBase {

	/**
	 * Drains the main looper so pending fragment transactions run, then waits until the products
	 * pane is shown; each action that replaces the pane is followed by this call.
	 */
	private static Fragment pane(MainActivity activity) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Fragment pane = fragment(activity, R.id.products_frag);
		waitUntil(() -> shown(pane));
		return pane;
	}

	/**
	 * Both key events are sent because Activity handles the back key when the up event follows a
	 * tracked down.
	 */
	private static void pressBack(MainActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void paneStartsOnMostReviewedFollowsChoicesAndHidesOnFirstBack() throws Exception {
		MainActivity activity = startMain();
		Fragment first = pane(activity);
		assertEquals("Top Reviews | Most Reviewed", text(first, R.id.footer_text));
		assertEquals("Steel frying pan", productNames(activity).get(0));

		clickChild(activity, 1, 0); // Bedroom > Beds
		Fragment beds = pane(activity);
		// No activity was started, so the choice went to a new fragment in the pane instead.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNotSame(first, beds);
		assertEquals("Bedroom | Beds", text(beds, R.id.footer_text));
		assertEquals(Arrays.asList("Oak bed frame", "Pine bunk bed"), productNames(activity));

		View products = activity.findViewById(R.id.products_frag);
		// In two-pane mode the first back only hides the pane and keeps the activity open.
		pressBack(activity);
		assertEquals(View.GONE, products.getVisibility());
		assertFalse(activity.isFinishing());

		search(activity, "pot");
		assertEquals(View.VISIBLE, products.getVisibility());
		assertEquals("Search | pot", text(pane(activity), R.id.footer_text));
		assertEquals(Arrays.asList("Cast iron pot"), productNames(activity));

		// Two presses are needed here: the earlier back showed that one press with the pane
		// visible only hides it.
		pressBack(activity);
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recreatedPanesShowTheSameDataWithoutNewRequest() throws Exception {
		// The controller is kept so the same activity can be recreated later.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		waitUntil(() -> shown(fragment(activity, R.id.categories_frag)));
		clickChild(activity, 3, 2); // Living room > Sofas
		pane(activity);
		// With the API stopped, the checks below pass only if the recreated fragments keep their
		// data instead of fetching it again.
		api.stop(0);
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		MainActivity recreated = controller.get();
		assertTrue(shown(fragment(recreated, R.id.categories_frag)));
		assertTrue(shown(fragment(recreated, R.id.products_frag)));
		assertEquals("Living room | Sofas", text(fragment(recreated, R.id.products_frag), R.id.footer_text));
		assertEquals(Arrays.asList("Harbor sofa", "Linden armchair", "Meadow sofa"), productNames(recreated));
	}
}
