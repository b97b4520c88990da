package insight.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalmeto.TestEnv;

import insight.android.impl.Constant;
import insight.android.impl.TrackingImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.MonitorRoutes;

/** G3: hits go to the tracking stand-in, whose address the caller hands the library. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	private MonitorRoutes server;
	private List<String> hits;
	private Config config;

	@Before
	public void setUp() throws Exception {
		server = TestEnv.backend().monitor;
		hits = server.hits;
		hits.clear();
		config = new Config();
		config.app = RuntimeEnvironment.getApplication();
		config.url = TestEnv.backend().url().replace("http://", "") + "tracking/hit";
		setOnline(true);
	}

	@After
	public void tearDown() {
		server.answersBeforeFailure = Integer.MAX_VALUE;
	}

	@Test
	public void sendOnlineReachesEndpoint() {
		config.option = 5; // SYS_INFO[0] and SYS_INFO[2]
		new TrackingImpl(config).send(params("event", "open"));
		assertEquals(1, hits.size());
		String q = hits.get(0);
		assertTrue(q, q.startsWith("vid=v1&imei=&dm=phone&time="));
		assertTrue(q, q.contains("&event=open"));
		assertTrue(q, q.contains("&" + Constant.SYS_INFO[0] + "="));
		assertFalse(q, q.contains("&" + Constant.SYS_INFO[1] + "="));
		assertTrue(q, q.contains("&" + Constant.SYS_INFO[2] + "="));
	}

	@Test
	public void cachedOfflineThenFlushedOnline() {
		setOnline(false);
		ITracking tracking = new TrackingImpl(config);
		tracking.send(params("event", "a"));
		tracking.send(params("event", "b"));
		assertEquals(0, hits.size());
		assertEquals(2, tracking.size());

		setOnline(true);
		// A new instance reads the persisted cache, as after a restart.
		ITracking restarted = new TrackingImpl(config);
		assertEquals(2, restarted.size());
		restarted.flush();
		assertEquals(2, hits.size());
		assertTrue(hits.get(0).contains("&event=a"));
		assertTrue(hits.get(1).contains("&event=b"));
		assertEquals(0, restarted.size());
	}

	@Test
	public void autoFlushStartsOnFirstGetInstance() throws Exception {
		config.autoFlush = true;
		ITracking tracking = Tracking.getInstance(config);
		try {
			tracking.send(params("event", "auto"));
			for (int i = 0; i < 100 && hits.isEmpty(); i++) {
				Thread.sleep(50);
			}
			assertEquals(1, hits.size());
			assertTrue(hits.get(0).contains("&event=auto"));
		} finally {
			tracking.stopBackgroundFlush();
		}
	}

	@Test
	public void failingEndpointDoesNotHangFlushAndKeepsHit() throws Exception {
		setOnline(false);
		ITracking tracking = new TrackingImpl(config);
		tracking.send(params("event", "old"));
		setOnline(true);
		// The new hit goes through, then the endpoint fails while the cached one is flushed.
		server.answersBeforeFailure = 1;
		ExecutorService ex = Executors.newSingleThreadExecutor();
		ex.submit(() -> tracking.send(params("event", "new"))).get(5, TimeUnit.SECONDS);
		ex.shutdown();
		assertEquals(2, hits.size());
		assertEquals(1, tracking.size());
	}

	private void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED) : null);
	}

	private static Map<String, String> params(String key, String value) {
		Map<String, String> m = new HashMap<String, String>();
		m.put(key, value);
		return m;
	}

	/** The config the library's caller hands in. */
	static class Config implements ITrackingConfig {
		boolean autoFlush;
		int batchSize = 10, cacheSize = 100, option;
		long interval = 50;
		Context app;
		String url, vid = "v1", imei, dm = "phone";

		public boolean isAutoFlush() { return autoFlush; }
		public void setAutoFlush(boolean v) { autoFlush = v; }
		public int getBatchSize() { return batchSize; }
		public void setBatchSize(int v) { batchSize = v; }
		public int getCacheSize() { return cacheSize; }
		public void setCacheSize(int v) { cacheSize = v; }
		public Context getCurrentApplication() { return app; }
		public void setCurrentApplilcation(Context v) { app = v; }
		public long getInterval() { return interval; }
		public void setInterval(long v) { interval = v; }
		public String getTrackingURL() { return url; }
		public void setTrackingURL(String v) { url = v; }
		public String getVid() { return vid; }
		public void setVid(String v) { vid = v; }
		public String getImei() { return imei; }
		public void setImei(String v) { imei = v; }
		public String getDm() { return dm; }
		public void setDm(String v) { dm = v; }
		public int getOption() { return option; }
		public void setOption(int v) { option = v; }
	}

}
