/*
 * Keeps a list of ActivityControllers as the single task stack, the last one being the top
 * activity. start() and follow() hand each intent the app has started to handle(). handle() either
 * reuses a stacked activity (CLEAR_TOP, singleTask, or singleTop already on top) or builds and
 * sets up a new one. follow() then tears down finished activities and delivers the results
 * recorded in requests to the activity that asked. run() advances the main looper's clock while
 * waitFor() only polls in real time, and both call follow() between steps.
 */
package com.gartaro.mingjiaonline_patient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * The host's part under Robolectric, as Android's activity manager would do it: starts the
 * activities the app asks for (launch modes, CLEAR_TOP, results), lets the app's threads and
 * timers run, against the stub server on 127.0.0.1.
 */
public class Host {
	/**
	 * Started once when the class loads and shared by every Host.
	 */
	public static final String BASE = StubServer.start();

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * For an activity started for a result, holds its starter and its IntentForResult, read when
	 * the activity finishes.
	 */
	private final Map<Activity, Object[]> requests = new HashMap<>();
	/** Intents no activity of the app handles (browser, installer, viewer). */
	public final List<Intent> outside = new ArrayList<>();

	public Host() {
		// 如同已经取得过服务器根地址
		MyApplication.getInstance().base_url = BASE;
	}

	public <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent());
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T start(Class<T> cls, Intent intent) {
		// Request code -1, so no result is recorded for activities started this way.
		handle(new IntentForResult(intent.setClass(RuntimeEnvironment.getApplication(), cls), -1, null));
		follow();
		return (T) top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Lets the clock run ms, in steps, while the app's threads work. */
	public void run(long ms) {
		// Steps of 100 ms: run(1300) makes 13 steps and run(250) makes three, so the clock moves
		// in whole steps, rounded up. The 5 ms real sleep gives background threads time between
		// steps.
		for (long t = 0; t < ms; t += 100) {
			follow();
			pause(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		follow();
	}

	/** Waits, without moving the clock, until the condition holds (30 s at most). */
	public void waitFor(Callable<Boolean> condition) {
		// The deadline is in real time, since the looper clock stays where it is. Only Exceptions
		// are wrapped; the timeout's AssertionError passes through as it is.
		long end = System.currentTimeMillis() + 30000;
		try {
			while (true) {
				follow();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out, on " + top());
				}
				pause(10);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void follow() {
		// Main-thread work runs first, since it may start activities. Each started one is handled
		// and the looper drained again, until none is left.
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
			handle(next);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Scans from the top down. Only the top one is resumed, so only it is paused before stop
		// and destroy.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				if (wasTop) {
					c.pause();
				}
				c.stop().destroy();
				Object[] request = requests.remove(c.get());
				if (wasTop && !stack.isEmpty()) {
					ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
					below.restart();
					// A result goes back only when the finished activity was started for a result
					// by the one now on top.
					if (request != null && request[0] == below.get()) {
						shadowOf(below.get()).receiveResult(((IntentForResult) request[1]).intent,
								shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
					}
					below.resume();
				}
				shadowOf(Looper.getMainLooper()).idle();
				// Restarts the scan from the new top, since destroying an activity and running the
				// looper may finish others.
				i = stack.size();
			}
		}
	}

	private void handle(IntentForResult started) {
		Intent intent = started.intent;
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			// An implicit intent goes to the activity of this package that resolves it; when none
			// does, it goes to outside.
			android.content.pm.ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			if (ri == null || !ri.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
				outside.add(intent);
				return;
			}
			cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
		}
		try {
			ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(cn, 0);
			// The last stacked instance of that class, the one nearest the top.
			int existing = -1;
			for (int i = 0; i < stack.size(); i++) {
				if (stack.get(i).get().getClass().getName().equals(cn.getClassName())) {
					existing = i;
				}
			}
			boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
					|| info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
			// CLEAR_TOP and singleTask reuse an instance anywhere on the stack, singleTop only one
			// already on top. Otherwise a new instance is stacked, as in standard mode.
			if (existing >= 0 && (clearTop || (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && existing == stack.size() - 1))) {
				// Activities above it are destroyed without handing back a result.
				while (stack.size() - 1 > existing) {
					ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
					requests.remove(c.get());
					c.pause().stop().destroy();
				}
				ActivityController<? extends Activity> c = stack.get(existing);
				c.newIntent(intent);
				// newIntent may have finished it, in which case follow() removes it later.
				if (!c.get().isFinishing()) {
					c.restart().resume();
				}
				return;
			}
			// The starter is paused before the new activity is set up and stopped after it, the
			// order Android uses.
			Activity starter = top();
			if (starter != null) {
				stack.get(stack.size() - 1).pause();
			}
			@SuppressWarnings("unchecked")
			ActivityController<? extends Activity> c = Robolectric.buildActivity(
					(Class<? extends Activity>) Class.forName(cn.getClassName()), intent).setup();
			if (starter != null) {
				stack.get(stack.size() - 1).stop();
			}
			stack.add(c);
			// Only starts with a request code of 0 or more expect a result.
			if (started.requestCode >= 0 && starter != null) {
				requests.put(c.get(), new Object[]{starter, started});
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The texts a user sees on the top activity. */
	public static List<String> texts(View view) {
		// Depth-first; a hidden view is skipped with all its children, and empty texts are left
		// out.
		List<String> texts = new ArrayList<>();
		if (view.isShown()) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				texts.add(((TextView) view).getText().toString());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return texts;
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
