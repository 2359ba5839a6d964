/*
 * Drives adding a book from start to finish against the book server. The shelf's add button starts
 * the scanner for a result, and the scanner's result goes back to the shelf. The shelf then opens
 * the entering screen, which looks up the ISBN, shows details and reviews, and takes a review to
 * add the book.
 */
package apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.Zenvonia.book.MainActivity;
import com.Zenvonia.scan.BookEnteringInfoActivity;
import com.hanlinshushe.R;
import com.zijunlin.Zxing.Demo.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Adding a book from the shelf through the scanner. */
public class AddBookTest extends BookTest {

	@Test
	public void scannedBookShowsDetailsAndReviewsAndIsAdded() throws Exception {
		// Owner adds 围城 first, so the scanned book already has one review; Adder then logs in and
		// replaces the session.
		reader("Owner");
		addBooks("值得一读", WEICHENG);
		reader("Adder");
		MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
		click(main, R.id.addbookbutton);
		// The add button must have started the scanner for a result; the shadow hands back that
		// request so its intent can build the scanner.
		IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
		((EditText) capture.findViewById(android.R.id.edit)).setText(WEICHENG);
		click(capture, android.R.id.button1);
		assertTrue(capture.isFinishing());
		// Passes the scanner's result code and data to the shelf, as the system would through
		// onActivityResult; this is what starts the entering screen checked next.
		shadowOf(main).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		BookEnteringInfoActivity info = next(main, BookEnteringInfoActivity.class);

		waitFor(shows(info, R.id.booktitle, "《围城》"));
		assertEquals("钱钟书", text(info, R.id.bookauthor));
		assertEquals("人民文学出版社", text(info, R.id.bookpublisher));
		assertEquals("出版时间:1991-02-01 00:00", text(info, R.id.bookpubdate));
		assertEquals("8.9分", text(info, R.id.bookaverage));
		// The 8.9 average shows on the star bar as 4.45, half of it, within 0.1.
		assertEquals(4.45f, ((RatingBar) info.findViewById(R.id.bookenteringinfograde)).getRating(), 0.1f);
		ListView reviews = (ListView) info.findViewById(R.id.bookEnteringlistView);
		waitFor(rows(reviews, 1));
		assertEquals("值得一读", text(row(reviews, 0), R.id.commtentcontent));
		covered(info, R.id.bookimage);

		// On a found book, confirm opens the review box instead of adding the book at once.
		click(info, R.id.bookConfirm);
		assertEquals(View.VISIBLE, info.findViewById(R.id.relativeLayoutbuttom).getVisibility());
		((EditText) info.findViewById(R.id.bookenteringConntent)).setText("好书");
		click(info, R.id.bookenteringsend);
		waitForToast("添加成功");
		assertEquals("再添加一本", text(info, R.id.bookConfirm));
		waitFor(rows(reviews, 2));
	}

	@Test
	public void emptyReviewHeldBookAndUnknownIsbn() throws Exception {
		reader("Adder");
		// Adder already shelves 围城, so a non-empty review ends in the duplicate toast instead of
		// success.
		addBooks("值得一读", WEICHENG);
		BookEnteringInfoActivity info = scanned(WEICHENG);
		waitFor(shows(info, R.id.booktitle, "《围城》"));
		click(info, R.id.bookConfirm);
		click(info, R.id.bookenteringsend);
		waitForToast("说两句嘛!");
		((EditText) info.findViewById(R.id.bookenteringConntent)).setText("再来一本");
		click(info, R.id.bookenteringsend);
		waitForToast("数据库中已经有这本书了");

		// the review box is opened and sent before the lookup answers
		info = Robolectric.buildActivity(BookEnteringInfoActivity.class,
				new Intent(app, BookEnteringInfoActivity.class).putExtra("result", "9780000000000")).create().get();
		click(info, R.id.bookConfirm);
		type(info, R.id.bookenteringConntent, "没找到");
		click(info, R.id.bookenteringsend);
		// An ISBN the lookup cannot find turns confirm into a rescan button, hides the review box
		// and shows the not-found view.
		waitFor(shows(info, R.id.bookConfirm, "重新扫描"));
		assertEquals(View.GONE, info.findViewById(R.id.relativeLayoutbuttom).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.notFontBookinfo).getVisibility());
		click(info, R.id.bookConfirm);
		assertEquals(CaptureActivity.class.getName(),
				shadowOf(info).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	private BookEnteringInfoActivity scanned(String isbn) {
		return start(BookEnteringInfoActivity.class, new Intent(app, BookEnteringInfoActivity.class).putExtra("result", isbn));
	}
}
