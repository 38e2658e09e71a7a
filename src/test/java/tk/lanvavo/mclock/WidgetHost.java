/*
 * Plays the launcher and the system around ClockProvider, either for ClockTest or from the command
 * line as a list of steps. Each add, remove and screen change becomes a broadcast. After each
 * broadcast the host runs the main looper, starts or destroys ClockService as the app asked, and
 * then looks at every widget's current picture. Passing seconds idles the looper one second at a
 * time, with a look after each. The looks fill shown and changes, which run prints per step and
 * saves as PNG files at the end.
 */
package tk.lanvavo.mclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: a stand-in for the launcher and the system of a phone, which is not part of mClock.
 * It adds and removes widgets of ClockProvider, delivers their broadcasts to the receiver that the
 * manifest declares, runs the ClockService that the provider starts and stops, lets seconds pass
 * and turns the screen off and on. Not part of the test suite's run:
 * mvn -q test -Dtest=WidgetHost -Dsteps="add 3 add 2 off 3 on 2 remove remove"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetHost {
	Application app = RuntimeEnvironment.getApplication();
	ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	ComponentName provider = new ComponentName(app, ClockProvider.class);
	ServiceController<ClockService> service;	// the running ClockService, null while it is stopped
	List<Integer> ids = new ArrayList<>();	// the widgets on the home screen, oldest first
	Map<Integer, Bitmap> shown = new LinkedHashMap<>();	// what each widget showed last
	Map<Integer, Integer> changes = new LinkedHashMap<>();	// new pictures of each widget since the last line
	/**
	 * lastId only grows, so a removed widget's id is never reused. startId numbers each
	 * startCommand.
	 */
	int lastId, startId;

	@Test
	public void run() throws IOException {
		// Without a steps property, one widget is added, runs three seconds and is removed.
		for (String step : System.getProperty("steps", "add 3 remove").trim().split("\\s+")) {
			if (step.equals("add")) add();
			else if (step.equals("remove")) remove();
			else if (step.equals("off") || step.equals("on")) screen(step.equals("on"));
			else if (step.matches("\\d+")) seconds(Integer.parseInt(step));
			else {
				System.out.println("unknown step " + step + "; the steps are add, remove, off, on and a number of seconds");
				return;
			}
			StringBuilder line = new StringBuilder(String.format("%-6s ClockService %s", step, service != null ? "runs" : "stopped"));
			for (int id : ids) line.append(String.format(", widget %d: %d new pictures", id, changes.get(id)));
			System.out.println(line);
			// The counts are reset after each printed line, so every line reports only that step's
			// new pictures.
			changes.replaceAll((id, n) -> 0);
		}
		// The entries in shown are never removed, so removed widgets are saved too, with their
		// last picture.
		for (Map.Entry<Integer, Bitmap> widget : shown.entrySet()) {
			String file = "target/widget-" + widget.getKey() + ".png";
			try (FileOutputStream out = new FileOutputStream(file)) {
				widget.getValue().compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("saved " + file);
		}
	}

	/** Binds a new widget of ClockProvider, as a launcher's adding does. */
	int add() {
		int id = ++lastId;
		widgets.bindAppWidgetId(id, provider);
		ids.add(id);
		changes.put(id, 0);
		// ENABLED goes out only when the first widget arrives, as DISABLED does only after the
		// last one leaves.
		if (ids.size() == 1) send(AppWidgetManager.ACTION_APPWIDGET_ENABLED, null);
		send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
		return id;
	}

	/** Takes the newest widget away: its id no longer belongs to ClockProvider. */
	void remove() {
		// Needs at least one widget; the newest one is taken.
		int id = ids.remove(ids.size() - 1);
		// Rebinding the id to another component makes it no longer count as one of ClockProvider's
		// widgets before DELETED arrives.
		widgets.bindAppWidgetId(id, new ComponentName(app, "removed"));
		send(AppWidgetManager.ACTION_APPWIDGET_DELETED, id);
		if (ids.isEmpty()) send(AppWidgetManager.ACTION_APPWIDGET_DISABLED, null);
	}

	void screen(boolean on) {
		send(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF, null);
	}

	/** Lets the seconds pass on the main looper, one at a time. */
	void seconds(int n) {
		for (int i = 0; i < n; i++) {
			// Idling one second at a time, with a look after each, counts every picture in
			// between, not only the last one.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			look();
		}
	}

	/** The picture that the widget shows, or null. */
	Bitmap picture(int id) {
		View widget = widgets.getViewFor(id);
		ImageView view = widget == null ? null : widget.findViewById(R.id.imageView_open);
		// The result is null when the id has no view, or when the image view holds no bitmap
		// drawable.
		return view != null && view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	private void send(String action, Integer id) {
		Intent intent = new Intent(action);
		// Widget broadcasts are addressed to the provider. Screen broadcasts carry no component,
		// so any receiver registered for them gets them.
		if (action.startsWith("android.appwidget.")) intent.setComponent(provider);
		// DELETED carries a single id; every other action with an id carries it as a one-element
		// array.
		if (id != null && action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, (int) id);
		else if (id != null) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id});
		app.sendBroadcast(intent);
		// The receivers run first, so the services they start or stop are queued before the queues
		// below are read.
		shadowOf(Looper.getMainLooper()).idle();
		// the system's part for services: a started intent reaches ClockService, a stopped one destroys it
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			// The service is created only on its first start. Later starts reach the same
			// instance, each with the next startId.
			if (service == null) service = Robolectric.buildService(ClockService.class, started).create();
			service.withIntent(started).startCommand(0, ++startId);
		}
		while (shadowOf(app).getNextStoppedService() != null) {
			// A stop request destroys the service if one runs, and always clears the field.
			if (service != null) service.destroy();
			service = null;
		}
		// A second idle runs what the service or the provider posted in response.
		shadowOf(Looper.getMainLooper()).idle();
		look();
	}

	private void look() {
		for (int id : ids) {
			Bitmap now = picture(id);
			// A picture counts as new only when it is a different object from the last one seen,
			// so a resent cached bitmap is not counted.
			if (now != null && now != shown.get(id)) changes.merge(id, 1, Integer::sum);
			if (now != null) shown.put(id, now);
		}
	}
}
