package com.gartaro.mingjiaonline_patient;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.gartaro.mingjiaonline_patient.activity.AppstartActivity;
import com.gartaro.mingjiaonline_patient.net.NetTool;
import com.gartaro.mingjiaonline_patient.util.CommonUtils;
import com.gartaro.mingjiaonline_patient.util.ThreadPoolManager;
import com.gartaro.mingjiaonline_patient.util.SharedPreferencesUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Base of the job tests: the host, a signed-in account and a few plain user actions. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	private static int accounts;
	/** Tasks handed to the app's pool and not finished yet, running or not started. */
	private final AtomicInteger unfinished = new AtomicInteger();
	protected Host host;
	protected Context context;
	/** The messages NetTool sent to {@link #handler}. */
	protected final List<Message> messages = new ArrayList<>();
	protected final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Message copy = new Message();
			copy.copyFrom(msg);
			messages.add(copy);
		}
	};

	@Before
	public void setUpHost() throws Exception {
		context = RuntimeEnvironment.getApplication();
		host = new Host();
		pool().set(ThreadPoolManager.getInstance(), new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>()) {
			@Override
			public void execute(Runnable task) {
				unfinished.incrementAndGet();
				super.execute(task);
			}

			@Override
			protected void afterExecute(Runnable task, Throwable t) {
				unfinished.decrementAndGet();
			}
		});
	}

	/** The app's pending requests answer within the test that made them. */
	@After
	public void drainRequests() {
		idle();
	}

	/** Waits until every task handed to the app's pool has finished, then handles what they sent. */
	protected void idle() {
		host.waitFor(() -> unfinished.get() == 0);
		host.follow();
	}

	/** Queues the app's background tasks until the returned handle closes, which runs them and waits for them. */
	protected AutoCloseable hold() throws Exception {
		Field f = pool();
		Object pool = f.get(ThreadPoolManager.getInstance());
		CountDownLatch gate = new CountDownLatch(1);
		ExecutorService queue = Executors.newFixedThreadPool(1);
		queue.submit(() -> gate.await(30, TimeUnit.SECONDS));
		f.set(ThreadPoolManager.getInstance(), queue);
		return () -> {
			f.set(ThreadPoolManager.getInstance(), pool);
			gate.countDown();
			queue.shutdown();
			queue.awaitTermination(30, TimeUnit.SECONDS);
			host.follow();
		};
	}

	private static Field pool() throws NoSuchFieldException {
		Field f = ThreadPoolManager.class.getDeclaredField("pool");
		f.setAccessible(true);
		return f;
	}

	/** Each static data category is saved whole: it reads back as the serialized JSON string with its md5. */
	protected boolean staticDataSaved() {
		for (String name : new String[]{"area", "department", "jobtitle", "checktype", "portraittype", "doctorgroup", "doctorintent"}) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(context.getFilesDir(), "static/" + name)))) {
				if (new JSONObject((String) in.readObject()).optString("md5").isEmpty()) return false;
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	/** A new mobile number, not registered yet. */
	protected static String newMobile() {
		return String.format("137%08d", ++accounts);
	}

	/** Registers a new account on the server and signs in as LoginActivity does; returns its mobile. */
	protected String signIn() {
		String mobile = newMobile();
		NetTool.getInstance().registerAccount(mobile, "123456", handler);
		signIn(mobile, "123456");
		return mobile;
	}

	protected void signIn(String mobile, String password) {
		NetTool.getInstance().loginByHttp(mobile, password, handler, context);
		host.follow();
		SharedPreferencesUtil.saveUserInfo(mobile, password, context);
	}

	/** Starts the app from its launcher on a version already seen, lets it save the static data, and skips the ad. */
	protected void startAndSkip() {
		SharedPreferencesUtil.setShareString("locationVersion", CommonUtils.getVersionName(context), context);
		host.start(AppstartActivity.class, new Intent(Intent.ACTION_MAIN));
		host.waitFor(() -> view(R.id.auto_close_button).getVisibility() == View.VISIBLE && staticDataSaved());
		click(R.id.auto_close_button);
		host.run(200);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T view(int id) {
		return (T) host.top().findViewById(id);
	}

	protected void click(int id) {
		view(id).performClick();
		host.follow();
	}

	protected void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}
}
