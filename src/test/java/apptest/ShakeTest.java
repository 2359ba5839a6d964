/*
 * Tests the shake tab of the main screen on top of BookTest's book helpers: simulated
 * accelerometer readings fetch a nearby review, a guess reveals the book, and the review can be
 * praised or commented on. Before each test an accelerometer is registered and one reader shelves
 * the test book with a review. Each test then logs in a second reader or the owner. shake feeds
 * readings to whatever listeners the screen has registered at that moment.
 */
package apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.Zenvonia.book.MainActivity;
import com.Zenvonia.bookinfo.BookInfoActivity;
import com.Zenvonia.domain.Commtent;
import com.Zenvonia.service.UserService;
import com.Zenvonia.util.DataApplication;
import com.hanlinshushe.R;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import host.Host;

/** The shake page (MainActivity, tab 1), praising and commenting on the shaken review. */
public class ShakeTest extends BookTest {
	/**
	 * User name of the reader who owns the nearby book, used to log in as the owner.
	 */
	private String owner;
	private SensorManager sensors;

	@Before
	public void aliceKeepsABookNearby() {
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Robolectric's sensor manager has no accelerometer until one is added; without it
		// getDefaultSensor in shake would return null.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		owner = reader("Alice");
		addBooks("围城里的人想出去", WEICHENG);
	}

	@Test
	public void shakeShowsNearbyReviewAndGuessRevealsTheBook() throws Exception {
		reader("Bob");
		MainActivity main = shakePage();
		// 35 m/s² is strong enough to count; loaded waits for the review to appear.
		shake(35);
		loaded(main);
		assertEquals("Alice", text(main, R.id.nikename));
		// The review text is shown with two leading tabs.
		assertEquals("\t\t围城里的人想出去", text(main, R.id.shakeCommtent));
		assertEquals("距离您   0.85KM", text(main, R.id.Distance));
		assertEquals("0", text(main, R.id.somepraisenumber));
		assertEquals("1", text(main, R.id.bendijienumber));
		assertEquals("0", text(main, R.id.messagenumber));

		main.onClickGuess(null);
		// Idling the main looper for a second lets the posted reveal steps run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("《围城》", text(main, R.id.shaketitle));
		assertEquals("出版社:人民文学出版社", text(main, R.id.shakepublisher));
		assertEquals("出版时间:1991-02-01 00:00", text(main, R.id.shakepubdate));
		assertEquals("作者:钱钟书", text(main, R.id.shakeauthor));
		assertEquals("8.9分", text(main, R.id.shakeAvg));
		// The 8.9 score out of ten shows as 4.45 stars, half of it.
		assertEquals(4.45f, ((RatingBar) main.findViewById(R.id.shakefograde)).getRating(), 0.1f);
		covered(main, R.id.shakeImage);
		// After the guess the cover opens the book page with the book id as extra.
		click(main, R.id.shakeImage);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(BookInfoActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(WEICHENG, open.getStringExtra("bookid"));
	}

	@Test
	public void onlyStrongShakesOnTheShakePageCountAndTheCoverOpensOnlyAfterTheGuess() throws Exception {
		reader("Bob");
		MainActivity main = shakePage();
		// 5 m/s² is too weak, and the 35 shake comes after switching to the stack room tab, where
		// it is ignored, so the nickname stays empty.
		shake(5);
		main.onClickStackRoom(null);
		shake(35);
		Host.run(500);
		assertEquals("", text(main, R.id.nikename));
		// Back on the shake page a tap loads a review instead, and the cover does nothing until a
		// guess.
		main.onClickFanYiFan(null);
		tap(main);
		loaded(main);
		assertEquals("Alice", text(main, R.id.nikename));
		click(main, R.id.shakeImage);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void guessBeforeTheCoverArrivesWaitsForItAndEachSoundIsReleased() throws Exception {
		// Collects the shadow of each media player the app creates.
		final List<ShadowMediaPlayer> sounds = new CopyOnWriteArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		reader("Bob");
		MainActivity main = shakePage();
		shake(35);
		loaded(main);
		// the next book is in, its cover not yet
		Handler handler = (Handler) field(main, "handler");
		// Message 2 hands the next shaken book straight to the screen's handler, so its data is in
		// but its cover is not, and a guess at this point must wait.
		handler.handleMessage(handler.obtainMessage(2, new UserService().shakeBookInfo(LON + 0.01, LAT)));
		main.onClickGuess(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, main.findViewById(R.id.shaketitle).getVisibility());
		// canGuess turns true once the cover is in, and only then does a second guess reveal the
		// title.
		waitFor(() -> (Boolean) field(main, "canGuess"));
		main.onClickGuess(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("《围城》", text(main, R.id.shaketitle));
		tap(main);
		// Two players are expected by now; after idling, each must be in END, the state reached on
		// release.
		waitFor(() -> sounds.size() == 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (ShadowMediaPlayer sound : sounds) {
			assertEquals(ShadowMediaPlayer.State.END, sound.getState());
		}
	}

	@Test
	public void praiseAndCommentOnTheShakenReview() throws Exception {
		reader("Bob");
		final MainActivity main = shaken();
		// Praise updates the count at once while the server count is polled; a second click
		// withdraws it.
		click(main, R.id.shakeSomepraise);
		assertEquals("1", text(main, R.id.somepraisenumber));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new UserService().getSomepraise(reviewId()) == 1;
			}
		});
		click(main, R.id.shakeSomepraise);
		assertEquals("0", text(main, R.id.somepraisenumber));

		// Opening the messages shows the comment list; the new comment raises the count to 1 and
		// becomes the adapter's first item.
		main.onClickMessager(null);
		ListView comments = (ListView) main.findViewById(R.id.shakeCommtentListView);
		assertEquals(View.VISIBLE, comments.getVisibility());
		((EditText) main.findViewById(R.id.commtentedit)).setText("说得好");
		click(main, R.id.shakecommtentsend);
		waitFor(shows(main, R.id.messagenumber, "1"));
		assertEquals("说得好", ((Commtent) comments.getAdapter().getItem(0)).getContent());
	}

	@Test
	public void ownReviewShowsMeAndCannotBeCommented() throws Exception {
		logIn(owner, PW);
		// With the owner logged in and the nickname set to the review owner's, the nickname view
		// shows 我, and commenting is refused with the count unchanged.
		DataApplication.NickName = "Alice";
		MainActivity main = shaken();
		assertEquals("我", text(main, R.id.nikename));
		main.onClickMessager(null);
		((EditText) main.findViewById(R.id.commtentedit)).setText("我自己");
		click(main, R.id.shakecommtentsend);
		waitForToast("不能评论自己的评论");
		assertEquals("0", text(main, R.id.messagenumber));
	}

	/** Two accelerometer readings 100 ms apart, at rest and then moved by this much (m/s²). */
	private void shake(float by) {
		// Each reading follows 100 ms of looper time, so the listener sees them 100 ms apart. z
		// stays at 9.8 for gravity and only x changes, by exactly the given amount: shake(35) goes
		// from 0 to 35.
		Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		for (float x : new float[] { 0, by }) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { x, 0, 9.8f }).build());
		}
	}
}
