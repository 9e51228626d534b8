/*
 * Renders what a launcher screen shows into a PNG using Robolectric's native graphics, so drawing
 * produces real pixels. It relies on ScreensTest.open, which returns only once the track list has
 * rows. Because the class extends ScreensTest, running it also runs every inherited ScreensTest
 * test.
 */
package com.caldedex.djtruckolengbossremixterlengkapviral;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Not part of the test suite (see README): opens a launcher screen as Android does, runs the
 * services it starts, and writes a PNG of what the screen shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherScreenshot extends ScreensTest {

  @Test
  public void launcherScreenPng() throws Exception {
    // The decor view covers the whole window, so the picture includes the bars as well as the
    // list.
    View decor = open(Audioplayer_1614567848_e20f7854d6.class).get().getWindow().getDecorView();
    Bitmap png = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(png));
    // The path is relative to the working directory, and the target folder must already exist or
    // FileOutputStream throws.
    try (OutputStream out = new FileOutputStream("target/Audioplayer_1614567848_e20f7854d6.png")) {
      png.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
