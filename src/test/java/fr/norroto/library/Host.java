package fr.norroto.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the device's part for the tests: launches the manifest's launcher activity, starts the
 * activities the app asks for, hands results back to their callers when they resume and advances
 * the main looper.
 */
public class Host {

	private static class Entry {
		ActivityController<? extends Activity> controller;
		Activity caller;
		int requestCode;
		boolean resumed;
		/** Results of finished activities, delivered just before this one resumes, as Android does. */
		final List<Runnable> results = new ArrayList<Runnable>();
	}

	private final List<Entry> m_Stack = new ArrayList<Entry>();
	private boolean m_Background;
	/** Intents for other applications, such as the browser. */
	public final List<Intent> m_Others = new ArrayList<Intent>();

	public static Host launch() {
		Robolectric.setupContentProvider(stubs.MediaStoreProvider.class, "media");
		Host host = new Host();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		host.start(main.setClassName(info.activityInfo.packageName, info.activityInfo.name), null, -1);
		host.sync();
		return host;
	}

	public Activity top() {
		return m_Stack.get(m_Stack.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> type) {
		Activity activity = top();
		if (!type.isInstance(activity)) {
			throw new AssertionError("expected " + type.getSimpleName() + " on top, found " + activity.getClass().getSimpleName());
		}
		return (T) activity;
	}

	/** Runs the main looper for ms milliseconds, following every start and finish. */
	public Host idle(long ms) {
		long step = Math.min(ms, 50);
		for (long t = 0; t < ms; t += step) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			sync();
		}
		return this;
	}

	/** Runs the main looper, in steps of 50 ms, until the condition holds or timeoutMs passes. */
	public boolean waitFor(java.util.function.BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			idle(50);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return true;
	}

	public Host sync() {
		boolean changed = true;
		while (changed) {
			changed = false;
			ShadowActivity.IntentForResult started;
			while (!m_Stack.isEmpty() && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
				if (started.intent.getComponent() == null) {
					m_Others.add(started.intent); // left to other applications (browser, ...)
					continue;
				}
				start(started.intent, top(), started.requestCode);
				changed = true;
			}
			for (int i = m_Stack.size() - 1; i >= 0; i--) {
				Entry entry = m_Stack.get(i);
				if (entry.controller.get().isFinishing()) {
					remove(entry);
					changed = true;
				}
			}
			if (!m_Stack.isEmpty()) {
				Entry top = m_Stack.get(m_Stack.size() - 1);
				if (!top.resumed && !m_Background) {
					for (Runnable result : top.results) {
						result.run();
					}
					top.results.clear();
					top.controller.resume();
					top.resumed = true;
					changed = true;
				}
			}
		}
		return this;
	}

	private void start(Intent intent, Activity caller, int requestCode) {
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (Entry entry : m_Stack) {
				if (entry.controller.get().getClass().getName().equals(intent.getComponent().getClassName())) {
					for (int i = m_Stack.indexOf(entry) + 1; i < m_Stack.size(); i++) {
						m_Stack.get(i).controller.get().finish();
					}
					return;
				}
			}
		}
		pauseTop();
		Entry entry = new Entry();
		try {
			entry.controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		entry.caller = caller;
		entry.requestCode = requestCode;
		m_Stack.add(entry);
		entry.controller.create().start().postCreate(null).resume().visible();
		entry.resumed = true;
	}

	private void pauseTop() {
		if (!m_Stack.isEmpty()) {
			Entry top = m_Stack.get(m_Stack.size() - 1);
			if (top.resumed) {
				top.controller.pause();
				top.resumed = false;
			}
		}
	}

	private void remove(Entry entry) {
		if (entry.resumed) {
			entry.controller.pause();
		}
		entry.controller.stop().destroy();
		m_Stack.remove(entry);
		if (entry.caller != null && entry.requestCode >= 0) {
			Activity finished = entry.controller.get();
			for (Entry caller : m_Stack) {
				if (caller.controller.get() == entry.caller) {
					caller.results.add(() -> shadowOf(entry.caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent()));
				}
			}
		}
	}

	/** Sends the application to the background, as the home key would: the top activity pauses. */
	public Host background() {
		m_Background = true;
		pauseTop();
		return this;
	}

	/** Brings the application back: the top activity resumes. */
	public Host foreground() {
		m_Background = false;
		return sync();
	}

	/** Presses back on the top activity, as a device's key would. */
	public Host back() {
		Activity activity = top();
		activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		return idle(10);
	}

	/** Selects an options menu item of the top activity. */
	public Host menu(int itemId) {
		shadowOf(top()).clickMenuItem(itemId);
		return idle(10);
	}

	/** The row of a list at a flat position, after layout. */
	public static View row(ListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Long-presses a list row and chooses an item of the context menu it opens, by its title. */
	public Host contextMenu(ListView list, int position, String title) {
		list.showContextMenuForChild(row(list, position));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(title)) {
				items.performItemClick(null, i, i);
				return idle(10);
			}
		}
		throw new AssertionError("no context menu item " + title);
	}

	public static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The text of every TextView under a view, in drawing order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof android.widget.TextView) {
			texts.add(((android.widget.TextView) view).getText().toString());
		} else if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts.addAll(texts(group.getChildAt(i)));
			}
		}
		return texts;
	}

	/** Starts a stand-in of stubs/ the way README starts it, and waits for its port. */
	public static Process stub(String file, int port, String... options) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("stubs/" + file);
		command.add(String.valueOf(port));
		for (String option : options) {
			command.add(option);
		}
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("target/" + file + "-" + port + ".log")).start();
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
				return process;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		process.destroy();
		throw new AssertionError("stand-in " + file + " did not start");
	}

	public static int freePort() throws java.io.IOException {
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
