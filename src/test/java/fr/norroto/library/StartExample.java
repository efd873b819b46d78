/*
 * Launches the program as its launcher entry would, waits out the splash, and prints the resumed
 * activity and, for a list screen, each row's texts. It then draws the whole window at 480 x 800
 * into a PNG under target.
 */
package fr.norroto.library;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The program's start, as a device does it: the launcher activity from the manifest, the splash
 * delay, then what a person sees. Run with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		Host host = Host.launch();
		host.idle(2500);
		Activity activity = host.top();
		System.out.println("Resumed: " + activity.getClass().getName());
		if (activity instanceof android.app.ListActivity) {
			ListView list = ((android.app.ListActivity) activity).getListView();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				System.out.println("  row " + i + ": " + Host.texts(Host.row(list, i)));
			}
		}
		View root = activity.getWindow().getDecorView();
		// EXACTLY specs followed by layout give the decor view the same 480 x 800 size as the
		// bitmap, so the drawing fills the image.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/start.png");
	}
}
