/*
 * Checks the clock widget by driving it through a WidgetHost, which each test gets afresh because
 * JUnit builds a new ClockTest for every test method. Each test adds and removes widgets, lets
 * seconds pass or turns the screen off and on, then judges what was sent. It compares Bitmap
 * objects by identity, so "sent again" and "drawn anew" can be told apart, and it reads single
 * pixels by angle and radius from the centre of the 140-pixel picture.
 */
package tk.lanvavo.mclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The jobs of the clock widget, played through WidgetHost as the launcher and the system play them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockTest {
	WidgetHost host = new WidgetHost();
	Bitmap openPicture = BitmapFactory.decodeResource(host.app.getResources(), R.drawable.open);

	@Test
	public void widgetsShowTheOpenAndTheClosePictureInTurn() {
		int first = host.add();
		// The first second gives the new widget its first picture, so the size checks below have a
		// picture to read.
		host.seconds(1);
		assertEquals(140, host.picture(first).getWidth());
		assertEquals(140, host.picture(first).getHeight());
		// a further update starts no second loop: the pictures still change once a second
		int second = host.add();
		for (int i = 0; i < 3; i++) {
			boolean open = isOpen(host.picture(first));
			host.seconds(1);
			// Every single second must flip the centre pixel, and both widgets must match, so both
			// are fed by one loop.
			assertNotEquals(open, isOpen(host.picture(first)));
			assertEquals(isOpen(host.picture(first)), isOpen(host.picture(second)));
		}
		// Two updates still leave exactly one ScreenReceiver registered.
		assertEquals(1, screenReceivers());
	}

	@Test
	public void nothingIsSentWhileTheScreenIsOff() {
		int id = host.add();
		host.screen(false);
		Bitmap before = host.picture(id);
		host.seconds(3);
		Bitmap off = host.picture(id);
		host.screen(true);
		host.seconds(1);
		// The same object means nothing new was sent during the three dark seconds.
		assertSame(before, off);
		assertNotSame(off, host.picture(id));
	}

	@Test
	public void removingTheLastWidgetStopsTheService() {
		int first = host.add();
		host.add();
		// With one of two widgets left, the service must keep running and keep sending.
		host.remove();
		assertNotNull(host.service);
		Bitmap before = host.picture(first);
		host.seconds(1);
		assertNotSame(before, host.picture(first));

		host.remove();
		assertNull(host.service);
		assertEquals(0, screenReceivers());
		// a removed widget gets a view again only if a picture is still sent to it
		host.seconds(2);
		assertNull(host.picture(first));
	}

	@Test
	public void withinAMinuteTheCachedPictureIsSentAgain() {
		int id = host.add();
		// If the minute changes between the two readings, a fresh drawing is allowed, so the check
		// is repeated until both readings fall in one minute.
		for (;;) {	// a minute's turn while it runs draws anew: then try once more
			int minute = Calendar.getInstance().get(Calendar.MINUTE);
			host.seconds(1);
			Bitmap drawn = host.picture(id);
			host.seconds(2);
			if (minute == Calendar.getInstance().get(Calendar.MINUTE)) {
				assertSame(drawn, host.picture(id));
				return;
			}
		}
	}

	@Test
	public void barsSweepClockwiseFromTheTopByTheTime() {
		mImageView view = new mImageView(host.app, R.drawable.open);
		view.setProgress(3 * 30, 20 * 6);	// 3:20, as ClockService passes it: hour bar 100, minute bar 120 degrees
		// The view is laid out at its own size and drawn into a bitmap of that size, so the pixel
		// coordinates used below match the view's.
		Bitmap picture = Bitmap.createBitmap(view.getW(), view.getH(), Bitmap.Config.ARGB_8888);
		view.layout(0, 0, view.getW(), view.getH());
		view.draw(new Canvas(picture));
		// the red hour bar is seen alone outside the face, the green minute bar on the face
		assertTrue(red(at(picture, 57, 5)));
		assertTrue(red(at(picture, 57, 95)));
		assertFalse(red(at(picture, 57, 105)));
		assertFalse(red(at(picture, 57, 355)));
		assertTrue(green(at(picture, 48, 115)));
		assertFalse(green(at(picture, 48, 125)));
		assertFalse(green(at(picture, 48, 355)));
	}

	private boolean isOpen(Bitmap picture) {
		// Compares the widget's centre pixel with one fixed pixel of the open drawable.
		return picture.getPixel(70, 70) == openPicture.getPixel(50, 50);
	}

	private long screenReceivers() {
		// Counts the app's registered receivers that are ScreenReceivers, so a second registration
		// or a missed unregistration shows up.
		return shadowOf(host.app).getRegisteredReceivers().stream()
				.filter(wrapper -> wrapper.broadcastReceiver instanceof ClockService.ScreenReceiver).count();
	}

	/** The pixel at the radius from the centre, the angle clockwise from the top. */
	private static int at(Bitmap picture, int radius, int degrees) {
		double angle = Math.toRadians(degrees);
		// Sine gives x and minus cosine gives y, because screen y grows downward. So 0 degrees
		// points straight up: radius 57 at 0 degrees lands on (70, 13).
		return picture.getPixel(70 + (int) Math.round(radius * Math.sin(angle)), 70 - (int) Math.round(radius * Math.cos(angle)));
	}

	private static boolean red(int pixel) {
		// A channel must lead the other by more than 50 to count, so grey and blended edge pixels
		// count as neither red nor green.
		return Color.red(pixel) - Color.green(pixel) > 50;
	}

	private static boolean green(int pixel) {
		return Color.green(pixel) - Color.red(pixel) > 50;
	}
}
