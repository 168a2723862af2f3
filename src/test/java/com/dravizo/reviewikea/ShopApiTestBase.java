package com.dravizo.reviewikea;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import shopapi.ShopApiServer;

/**
 * Starts the shop API stand-in for each test and points the JVM's HTTP proxy at it, as the app's
 * host here does.
 */
public abstract class ShopApiTestBase {

	protected HttpServer api;

	@Before
	public void startApi() throws Exception {
		api = ShopApiServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(api.getAddress().getPort()));
	}

	@After
	public void stopApi() {
		api.stop(0);
	}

	/** Runs the main looper, where the app's tasks report back, until done holds. */
	protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
