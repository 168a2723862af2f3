/*
 * Each test starts ShopApiServer on a free port and points the JVM's HTTP proxy properties at it,
 * so the app's plain HTTP requests reach it whatever host they name. The server is stopped after
 * the test. Static helpers build activities with Robolectric, click list items, submit searches,
 * follow started intents and poll the main looper until a condition holds.
 */
package com.dravizo.reviewikea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import shopapi.ShopApiServer;

/**
 * Starts the shop API stand-in for each test and points the JVM's HTTP proxy at it, as the app's
 * host here does; the helpers drive the app the way a user does.
 */
public abstract class ShopApiTestBase {

	/**
	 * Tests that restart the server replace this field, so the After method stops whichever server
	 * is current.
	 */
	protected HttpServer api;

	@Before
	public void startApi() throws Exception {
		// Port 0 lets the system pick a free port, which is read back on the next lines.
		api = ShopApiServer.start(0);
		// Only the http.* properties are set, so only plain HTTP requests go through this proxy.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(api.getAddress().getPort()));
	}

	@After
	public void stopApi() {
		// A delay of 0 stops the server without waiting for open exchanges.
		api.stop(0);
	}

	/** Stops the stand-in, so that the app's requests get no answer, and returns its port. */
	protected int stopApiKeepingPort() {
		// The port is read before stopping, so ShopApiServer.start(port) can reopen the address
		// the proxy still names.
		int port = api.getAddress().getPort();
		api.stop(0);
		return port;
	}

	/** Runs the main looper, where the app's tasks report back, until done holds. */
	protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// This runs at most 1000 rounds of a 10 ms sleep plus a looper idle, about ten seconds,
		// after which the assert fails if done still does not hold.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			// The sleep gives background threads time to finish before their results are posted to
			// the looper.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	protected static boolean shown(Fragment fragment) {
		// A fragment counts as shown when its main_layout view is visible, and as failed when its
		// failed view is.
		return fragment.getView().findViewById(R.id.main_layout).getVisibility() == View.VISIBLE;
	}

	protected static boolean failed(Fragment fragment) {
		return fragment.getView().findViewById(R.id.failed).getVisibility() == View.VISIBLE;
	}

	protected static Fragment fragment(FragmentActivity activity, int container) {
		return activity.getSupportFragmentManager().findFragmentById(container);
	}

	protected static String text(Fragment fragment, int id) {
		return ((TextView) fragment.getView().findViewById(id)).getText().toString();
	}

	protected static MainActivity startMain() throws InterruptedException {
		// This waits until the categories fetch has finished, so callers start from a loaded list.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Fragment categories = fragment(activity, R.id.categories_frag);
		waitUntil(() -> shown(categories));
		return activity;
	}

	protected static void clickChild(MainActivity activity, int group, int child) {
		ExpandableListView list = (ExpandableListView) fragment(activity, R.id.categories_frag).getView().findViewById(R.id.categories_list);
		// The group must be expanded for the child to have a flat list position.
		list.expandGroup(group);
		// The packed group and child position is turned into the flat row index that
		// performItemClick needs.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	/** Submits the query in the action bar's SearchView. */
	protected static void search(MainActivity activity, String query) {
		// The search item shows in the action bar as an ActionMenuItemView, and its MenuItem is
		// taken from there.
		MenuItem item = ((ActionMenuItemView) activity.findViewById(R.id.search)).getItemData();
		MenuItemCompat.expandActionView(item);
		((SearchView) MenuItemCompat.getActionView(item)).setQuery(query, true);
	}

	/** Builds the activity that "from" started last, which must be of the given type. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so each call sees the next one.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Robolectric does not launch started activities, so the activity is built here from the
		// recorded intent.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens a sub-category from the categories list on a phone-size screen and waits for its products. */
	protected static ProductsActivity openProducts(int group, int child) throws InterruptedException {
		MainActivity main = startMain();
		clickChild(main, group, child);
		ProductsActivity activity = next(main, ProductsActivity.class);
		waitUntil(() -> shown(fragment(activity, R.id.products_frag)));
		return activity;
	}

	/** The names of the products that the newest products work fragment holds, in its order. */
	protected static List<String> productNames(FragmentActivity activity) {
		ProductsWorkFragment work = null;
		// Each match overwrites the last, so the last added work fragment in the list is used.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof ProductsWorkFragment && f.isAdded()) {
				work = (ProductsWorkFragment) f;
			}
		}
		List<String> names = new ArrayList<String>();
		// If no work fragment is added, work is still null here and this throws.
		for (ProductModel p : work.getProducts()) {
			names.add(p.name);
		}
		return names;
	}
}
