package apptest;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.Zenvonia.book.MainActivity;
import com.Zenvonia.domain.Parameter;
import com.Zenvonia.service.BookService;
import com.Zenvonia.util.DataApplication;
import com.hanlinshushe.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Shared setup of the book tests: readers with books near each other, and the shake page. */
public abstract class BookTest extends AppTest {
	static final String WEICHENG = "9787020024759", HUOZHE = "9787506365437", PW = "secret1";
	// Where the owners keep their books; the reader stands 0.85 km east.
	static final double LON = 116.40, LAT = 39.90;

	/** Registers and logs in a reader with this nickname at the reader's place; returns the phone. */
	protected static String reader(String nick) {
		String phone = register(nick, PW);
		logIn(phone, PW);
		DataApplication.Longitude = LON + 0.01;
		DataApplication.Latitude = LAT;
		return phone;
	}

	/** Puts these books with this review on the logged-in reader's shelf at the owners' place. */
	protected static void addBooks(String review, String... isbns) {
		for (String isbn : isbns) {
			List<Parameter> p = new ArrayList<Parameter>();
			p.add(new Parameter("longitude", "" + LON));
			p.add(new Parameter("latitude", "" + LAT));
			p.add(new Parameter("BookId", isbn));
			p.add(new Parameter("Review", review));
			assertEquals(201, new BookService().postUserBook(p));
		}
	}

	/** Opens the shake page, as the app does after login. */
	protected MainActivity shakePage() {
		return start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("ACTIVITY_NAME_KEY", "LoginActivity"));
	}

	/** Taps the centre of the shake page. */
	static void tap(MainActivity main) {
		View centre = main.findViewById(R.id.shakerelativeLayout2);
		long t = SystemClock.uptimeMillis();
		centre.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		centre.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** Waits until the shaken book, its cover and its owners-nearby count have arrived. */
	static void loaded(final MainActivity main) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return field(main, "imagebitmap") != null && !"0".equals(text(main, R.id.bendijienumber));
			}
		});
	}

	protected MainActivity shaken() throws Exception {
		MainActivity main = shakePage();
		tap(main);
		loaded(main);
		return main;
	}

	/** The first review of 围城. */
	static String reviewId() {
		return new BookService().getBookInfoCommtent(WEICHENG).get(0).getId();
	}

	static void covered(Activity a, int id) throws Exception {
		covered(a.getWindow().getDecorView(), id);
	}

	/** Waits until the image view shows a downloaded cover (120 px wide; the placeholders are smaller). */
	static void covered(final View root, final int id) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Drawable d = ((ImageView) root.findViewById(id)).getDrawable();
				return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 120;
			}
		});
	}

	static Callable<Boolean> rows(final AdapterView<?> list, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == n;
			}
		};
	}

	static Callable<Boolean> shows(final Activity a, final int id, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(a, id));
			}
		};
	}

	/** Clicks the row at this position of a list or grid, once it is laid out. */
	static void clickRow(final AdapterView<?> list, int position) throws Exception {
		View row = row(list, position);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	static View row(final AdapterView<?> list, final int position) throws Exception {
		list.setSelection(position);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildAt(position - list.getFirstVisiblePosition()) != null;
			}
		});
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}
}
