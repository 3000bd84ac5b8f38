package com.gartaro.mingjiaonline_patient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.gartaro.mingjiaonline_patient.activity.AppstartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): launches the app from its launcher activity as Android would, against the
 * stub server, lets it run until it settles, prints the screen it reached and saves a PNG of it.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		host.start(AppstartActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		String shown = "";
		for (int quiet = 0; quiet < 30; quiet++) {
			host.run(500);
			String now = host.top() + " " + Host.texts(host.top().getWindow().getDecorView());
			if (!now.equals(shown)) {
				System.out.println("screen: " + now);
				shown = now;
				quiet = 0;
			}
		}
		Activity top = host.top();
		View root = top.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("settled on " + top.getClass().getSimpleName() + ": " + Host.texts(root)
				+ "\nscreen saved to target/start.png");
	}
}
