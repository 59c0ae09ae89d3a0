package com.evmeno.trafik;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.evmeno.trafik.ui.BasarMaps;

import java.io.FileOutputStream;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android would, under Robolectric, against the stand-in servers: the
 * Application and the manifest's launcher activity, then the services that it started. Saves the
 * screen to target/screen.png and prints what the map shows.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AndroidHost.servers();
		BasarMaps activity = AndroidHost.launch();
		final MapView map = (MapView) activity.findViewById(R.id.basarMap);
		final View screen = activity.getWindow().getDecorView();
		// The first drawing asks for the tiles; the second shows them once they have come.
		draw(screen);
		Thread.sleep(3000);
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap bitmap = draw(screen);
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
		System.out.println("centre: " + map.getMapCenter() + "  zoom: " + map.getZoomLevel());
		Map<String, Integer> overlays = new TreeMap<String, Integer>();
		for (Overlay o : map.getOverlays()) {
			overlays.merge(o.getClass().getSimpleName(), 1, Integer::sum);
		}
		System.out.println("overlays: " + overlays);
		System.out.println("toasts: " + ShadowToast.shownToastCount() + ", the last: " + ShadowToast.getTextOfLatestToast());
	}

	private static Bitmap draw(View screen) {
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		return bitmap;
	}
}
