/*
 * Drives the whole app under Robolectric, against a price server running in a separate JVM and fed
 * from a file of "endpoint|product|price" lines. Helpers start and stop that server, pick tabs,
 * find a page's fragment and read its rows once its download has landed. The tests check the tab
 * and page linkage, each brand's downloaded and saved lists, the offline hint and timeouts, repeat
 * visits and search. The main looper is idled by hand, so a download's result shows only when a
 * helper idles it.
 */
package com.telteno.pprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

/** Runs the app as it is joined: MainActivity, its pager and the brand pages, against stubs/PriceServer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Entry i is the endpoint behind tab i. A data line belongs to a brand when its first field
	 * equals that brand's entry.
	 */
	static final String[] ENDPOINTS = { "Getprices.php", "samsungprices.php", "htcprices.php", "sonyprices.php",
			"lgprices.php", "nokiaprices.php", "blackberryprices.php" };

	Process server;

	/** Starts the price server stand-in on the given data lines and waits until it listens. */
	void serve(String... lines) throws Exception {
		// Any previous server is stopped first, so two never run at once.
		stop();
		File data = File.createTempFile("prices", ".txt");
		data.deleteOnExit();
		Files.write(data.toPath(), Arrays.asList(lines));
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PriceServer.java",
				data.getPath()).redirectErrorStream(true).start();
		// Reads the server's output, with its errors merged in, up to the first line; this read
		// blocks until the process prints something.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	@After
	public void stop() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
			server = null;
		}
	}

	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Polls up to 400 times with 25 ms sleeps, about ten seconds in all. It idles the main
		// looper each time so finished downloads can run onPostExecute.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	static void choose(MainActivity activity, int tab) {
		activity.getActionBar().getTabAt(tab).select();
		// Two seconds of looper time lets the pager's smooth scroll to the chosen page run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Robolectric draws no frames: finish the pager's scroll as drawing would, dropping far pages
		activity.findViewById(R.id.pager).computeScroll();
		activity.findViewById(R.id.pager).computeScroll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Fragment page(MainActivity activity, int position) {
		// findFragmentByTag returns null when no fragment holds this tag, so the pager must
		// already have created the page.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	static ListView list(MainActivity activity, int position) {
		return (ListView) page(activity, position).getView().findViewById(R.id.listView1);
	}

	/** Waits for the page's download, then gives each row as it is shown: "product price". */
	static List<String> rows(MainActivity activity, int position) throws InterruptedException {
		waitUntil(() -> list(activity, position).getAdapter() != null);
		ListView list = list(activity, position);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes PriceList inflate a new row, so every row is bound fresh.
			android.view.View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.product)).getText() + " "
					+ ((TextView) row.findViewById(R.id.price)).getText());
		}
		return rows;
	}

	@Test
	public void opensOnSevenBrandTabsThatFollowThePager() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ActionBar bar = activity.getActionBar();
		assertEquals(7, bar.getTabCount());
		String[] brands = { "Apple", "Samsung", "HTC", "Sony", "LG", "Nokia", "Blackberry" };
		for (int i = 0; i < 7; i++) {
			assertEquals(brands[i], bar.getTabAt(i).getText());
		}
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		choose(activity, 3);
		assertEquals(3, pager.getCurrentItem());
		assertEquals("Sony", page(activity, 3).getClass().getSimpleName());
		assertTrue(page(activity, 3).isVisible());

		// Moving the pager without animation fires onPageSelected, which selects tab 5.
		pager.setCurrentItem(5, false);
		assertEquals(5, bar.getSelectedNavigationIndex());
	}

	@Test
	public void eachBrandShowsItsOwnPrices() throws Exception {
		List<String> lines = Files.readAllLines(Paths.get("stubs/prices.txt"));
		serve(lines.toArray(new String[0]));
		// downloaded, then with the server stopped each brand's own saved list
		for (int round = 0; round < 2; round++) {
			MainActivity activity = Robolectric.setupActivity(MainActivity.class);
			for (int i = 0; i < 7; i++) {
				List<String> expected = new ArrayList<String>();
				for (String line : lines) {
					String[] row = line.split("\\|");
					// For example, the line "sonyprices.php|X|100" is expected on tab 3 as "X
					// 100$".
					if (row[0].equals(ENDPOINTS[i])) {
						expected.add(row[1] + " " + row[2] + "$");
					}
				}
				choose(activity, i);
				assertEquals(expected, rows(activity, i));
			}
			// With the server gone, round two's downloads fail and each page falls back to what
			// round one saved.
			stop();
		}
	}

	@Test
	public void offlineShowsTheSavedListOrAHint() throws Exception {
		// The hint row joins the default product and the default " " price with rows' own space,
		// which gives two trailing spaces.
		List<String> hint = Arrays.asList("Make sure you have an internet connection  ");
		assertEquals(hint, rows(Robolectric.setupActivity(MainActivity.class), 0));
		// a server that answers the GET but never the POST: the download times out
		HttpServer stalled = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		stalled.createContext("/", e -> {
			if (e.getRequestMethod().equals("GET")) {
				e.sendResponseHeaders(200, -1);
				e.close();
			}
		});
		stalled.start();
		assertEquals(hint, rows(Robolectric.setupActivity(MainActivity.class), 0));
		// the app closed while its pages load: their downloads end without it
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		stalled.stop(0);
		CountDownLatch ended = new CountDownLatch(1);
		// The serial executor runs tasks in order, so once this no-op has run, every download
		// queued before it has ended. Idling then delivers their onPostExecute to pages that have
		// no activity.
		AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
		ended.await();
		shadowOf(Looper.getMainLooper()).idle();

		// The comma in the first product checks the escaping through save and reload.
		serve("Getprices.php|iPhone 15, 128 GB|799", "Getprices.php|iPad Air|599");
		rows(Robolectric.setupActivity(MainActivity.class), 0);
		List<String> saved = Arrays.asList("iPhone 15, 128 GB 799$", "iPad Air 599$");
		serve(); // an empty list: the saved one stays
		assertEquals(saved, rows(Robolectric.setupActivity(MainActivity.class), 0));
		serve("Getprices.php|iPhone 16|899", "Getprices.php|iPad Pro"); // a row without its price
		// The missing price makes the download fail after one row; that row is dropped and the
		// saved list is shown.
		assertEquals(saved, rows(Robolectric.setupActivity(MainActivity.class), 0));
	}

	@Test
	public void comingBackToAPageShowsAndSavesEachRowOnce() throws Exception {
		serve("Getprices.php|iPhone 15|799", "Getprices.php|iPad Air|599");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		rows(activity, 0);
		choose(activity, 4);
		// Tab 4 is far enough away that page 0's view is dropped, so coming back builds the view
		// and downloads again.
		choose(activity, 0);
		assertEquals(Arrays.asList("iPhone 15 799$", "iPad Air 599$"), rows(activity, 0));
		// The Apple page's saved products hold each name once, so the second download did not
		// append to the first.
		assertEquals("iPhone 15,iPad Air,",
				PreferenceManager.getDefaultSharedPreferences(activity).getString("offlineproducts", null));
	}

	@Test
	public void searchNarrowsTheList() throws Exception {
		serve("Getprices.php|iPhone 15|799", "Getprices.php|iPhone 14|699", "Getprices.php|iPad Air|599");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		rows(activity, 0);
		EditText search = (EditText) page(activity, 0).getView().findViewById(R.id.editText1);
		// The adapter's filter ignores case: "iphone" keeps both iPhone rows and drops "iPad Air".
		search.setText("iphone");
		waitUntil(() -> list(activity, 0).getCount() == 2);
		assertEquals(Arrays.asList("iPhone 15 799$", "iPhone 14 699$"), rows(activity, 0));
		search.setText("nokia");
		waitUntil(() -> list(activity, 0).getCount() == 0);
	}
}
