/*
 * Drives the launcher splash screen by hand under Robolectric with native graphics: start builds
 * it, pumps the main looper while real time passes, then hands the decor view to print for an
 * indented tree dump before drawing it into a PNG.
 */
package de.solnebex.appear2media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app here, with Robolectric as the Android host (not part of the normal test run): builds
 * the launcher activity, lets the main looper and the background tasks settle, prints what the
 * screen shows and writes it to target/splash-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		DynamicGallerySplashScreenActivity activity = Robolectric.buildActivity(DynamicGallerySplashScreenActivity.class).setup().get();
		// Thirty rounds of 100 ms give background threads about three seconds, and each idle runs
		// what they posted to the main looper meanwhile.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		View screen = activity.getWindow().getDecorView();
		print(screen, "");

		// The bitmap takes the decor view's size after layout, so the image matches the laid-out
		// screen.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/splash-screen.png");
		OutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to " + png.getAbsolutePath());
	}

	private static void print(View view, String indent) {
		// Views without an id print a dash, since getResourceEntryName needs a real resource id.
		String id = view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		String visibility = view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible";
		System.out.println(indent + view.getClass().getSimpleName() + " " + id + text + " " + visibility);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Children are printed depth-first, two spaces deeper per level.
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
