package com.dravizo.reviewikea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.android.gms.ads.AdView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsWithTitleCategoriesAndAd() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(" REVIEW IKEA", activity.getSupportActionBar().getTitle());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.categories_frag) instanceof CategoriesFragment);
		assertNotNull((AdView) activity.findViewById(R.id.adViewMain));
	}
}
