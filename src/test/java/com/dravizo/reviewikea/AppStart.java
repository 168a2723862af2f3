/*
 * Starts MainActivity under Robolectric with native graphics and lets the main looper run for one
 * second of its clock. It then draws the decor view into a bitmap and writes it as a PNG under
 * target.
 */
package com.dravizo.reviewikea;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way its host does here: MainActivity under Robolectric against the shop API
 * stand-in, then saves the screen to target/main-screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends ShopApiTestBase {

	@Test
	public void start() throws Exception {
		MainActivity activity = startMain();
		// idleFor moves the looper clock forward, so posted and delayed work runs before the
		// screen is drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and ARGB_8888 keeps full colour with
		// alpha.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			// PNG is lossless, so the quality value of 100 has no effect; try-with-resources
			// closes the file.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
