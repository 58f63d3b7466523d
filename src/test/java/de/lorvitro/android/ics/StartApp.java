/*
 * Waits until the banner shows a bitmap, then walks the decor view for visible, nonempty texts. It
 * sorts them by screen position, prints them and draws the whole window into a PNG.
 */
package de.lorvitro.android.ics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.lorvitro.android.ics.activities.categories.MainActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app as a user would start it from the launcher, prints the
 * texts the home screen shows, top to bottom, and saves a picture of it as target/start-screen.png.
 * Not a test of a job; surefire's default run leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity main = Host.startMain().get();
		ImageView banner = (ImageView) main.findViewById(R.id.banner_image);
		Host.waitFor(() -> banner.getDrawable() instanceof BitmapDrawable);
		View screen = main.getWindow().getDecorView();
		List<TextView> texts = new ArrayList<TextView>();
		collect(screen, texts);
		// Sorted by top, then left: two texts at top 300 with lefts of 200 and 40 print the one at
		// 40 first.
		texts.sort((a, b) -> top(a) != top(b) ? top(a) - top(b) : left(a) - left(b));
		for (TextView text : texts) {
			System.out.println(text.getText());
		}
		// Native graphics mode makes drawing into this bitmap produce real pixels, so the PNG
		// shows the screen as drawn.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The path is relative to the working directory, and the target directory must already
		// exist, or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved as target/start-screen.png");
	}

	private static void collect(View view, List<TextView> texts) {
		// Hidden views and views with no visible area are skipped together with their subtrees.
		// Empty TextViews are dropped, and TextView subclasses such as buttons count as texts.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add((TextView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private static int top(View view) {
		// Screen coordinates let views in different parents be compared.
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return at[1];
	}

	private static int left(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return at[0];
	}
}
