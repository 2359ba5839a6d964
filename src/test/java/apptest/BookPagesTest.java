/*
 * Covers the pages that link readers through a book, over a server seeded in @Before with Alice's
 * two books at the owners' place. These are the owners-nearby list reached from a shaken book,
 * Alice's reader page with her books and a message button, row reuse in the owner adapter, the
 * book page, and the review page with praise and comments. Most tests log Bob in after Alice, so
 * Alice's phone and user ID are kept in fields before her session is replaced.
 */
package apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.Zenvonia.book.BorrowActivity;
import com.Zenvonia.book.BorrowUserInfoActivity;
import com.Zenvonia.book.MainActivity;
import com.Zenvonia.book.ReviewAndCommtentActivity;
import com.Zenvonia.bookinfo.BookInfoActivity;
import com.Zenvonia.domain.BookBean;
import com.Zenvonia.domain.Commtent;
import com.Zenvonia.domain.UserBean;
import com.Zenvonia.service.UserService;
import com.Zenvonia.util.DataApplication;
import com.hanlinshushe.R;
import com.selrelio.activity.ChatActivity;
import com.selrelio.adapter.BorrowUserListViewAdapter;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

/** Owners nearby and a reader's page, the book page, the review page. */
public class BookPagesTest extends BookTest {
	private String alice, aliceId;

	@Before
	public void aliceKeepsBooksNearby() {
		alice = reader("Alice");
		// Read now, because the next reader() call overwrites DataApplication.USERID.
		aliceId = DataApplication.USERID;
		addBooks("围城里的人想出去", WEICHENG, HUOZHE);
	}

	@Test
	public void ownersNearbyOfTheShakenBookLeadToAReadersPage() throws Exception {
		reader("Bob");
		MainActivity main = shaken();
		click(main, R.id.bendijienumber);
		BorrowActivity owners = next(main, BorrowActivity.class);
		// The owners list receives the id of the book that the shake page holds in its private
		// bookBean field.
		assertEquals(((BookBean) field(main, "bookBean")).getId(), owners.getIntent().getStringExtra("bookid"));
		ListView list = (ListView) owners.findViewById(R.id.borrwlistview);
		View row = row(list, 0);
		assertEquals(1, list.getCount());
		assertEquals("Alice", text(row, R.id.borrowNikeName));
		// The reader stands 0.01° east of the books at latitude 39.90; 111.32 km × cos 39.90° ×
		// 0.01 ≈ 0.854 km, which shows as 0.85KM.
		assertEquals("距您0.85KM", text(row, R.id.borrowdistance));
		clickRow(list, 0);

		BorrowUserInfoActivity page = next(owners, BorrowUserInfoActivity.class);
		assertEquals("Alice", text(page, R.id.userinfoName));
		// Alice holds both seeded books, so her page counts 2.
		waitFor(shows(page, R.id.borrowcount, "共2本书"));
		assertEquals("9.1星", text(page, R.id.borrowpraises));
		assertEquals("获0个赞", text(page, R.id.borrowavg));
		ListView books = (ListView) page.findViewById(R.id.userinfolistview);
		waitFor(rows(books, 2));
		// Row 1 is the second of Alice's books, and the page must pass that row's own id, not the
		// first book's.
		clickRow(books, 1);
		Intent open = shadowOf(page).getNextStartedActivity();
		assertEquals(BookInfoActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(((BookBean) books.getItemAtPosition(1)).getId(), open.getStringExtra("bookid"));

		click(page, R.id.borrowsendmessage);
		Intent chat = shadowOf(page).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat is addressed to Alice's phone joined to the chat domain, and the phone is also
		// passed as the user name.
		assertEquals(alice + "@203.0.113.10", chat.getDataString());
		assertEquals(alice, chat.getStringExtra(ChatActivity.INTENT_EXTRA_USERNAME));
	}

	@Test
	public void ownerWithoutAvatarInARecycledRowShowsNoAvatar() {
		UserBean withAvatar = new UserBean(), without = new UserBean();
		withAvatar.setAvatar("1.png");
		BorrowUserListViewAdapter owners = new BorrowUserListViewAdapter(app, Arrays.asList(withAvatar, without));
		// Builds row 0 for the owner with an avatar and passes it as the recycled view for row 1,
		// whose owner has none. Row 1 must drop the text and image left over from row 0 and show
		// the zanwutupian placeholder.
		View row = owners.getView(1, owners.getView(0, null, null), null);
		assertEquals("", text(row, R.id.borrowitemavatar));
		assertEquals(R.drawable.zanwutupian, shadowOf(((ImageView) row.findViewById(R.id.borrowAvatar)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void bookPageShowsDetailsCoverAndReviewsAndOpensAReview() throws Exception {
		reader("Bob");
		BookInfoActivity page = bookPage();
		assertEquals("钱钟书", text(page, R.id.bookinfoauthor));
		assertEquals("人民文学出版社", text(page, R.id.bookinfopublisher));
		// Unlike the entering screen, the book page shows the date without a 出版时间 prefix.
		assertEquals("1991-02-01 00:00", text(page, R.id.bookinfopubdate));
		assertEquals("8.9分", text(page, R.id.bookinfoAvg));
		assertEquals(4.45f, ((RatingBar) page.findViewById(R.id.bookinfograde)).getRating(), 0.1f);
		View row = row((ListView) page.findViewById(R.id.bookReviewListView), 0);
		assertEquals("Alice", text(row, R.id.commtentusername));

		Intent review = reviewPage(page).getIntent();
		assertEquals("Alice", review.getStringExtra("commtentusername"));
		assertEquals("围城里的人想出去", review.getStringExtra("commtentcontent"));
		// Only the yyyy-MM-dd HH:mm shape is checked, because the time comes from when Alice's
		// review was posted.
		assertTrue(review.getStringExtra("commtenttime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals(WEICHENG, review.getStringExtra("BookId"));
		// The cover URL is the server base followed by covers/<ISBN>.png.
		assertEquals(server.baseUrl() + "covers/" + WEICHENG + ".png", review.getStringExtra("imagesurl"));
		assertEquals(reviewId(), review.getStringExtra("ReviewId"));
		assertEquals(aliceId, review.getStringExtra("UserId"));
	}

	@Test
	public void reviewPageShowsReviewCoverAndCommentsTakesPraiseAndComments() throws Exception {
		reader("Bob");
		final ReviewAndCommtentActivity review = reviewPage(bookPage());
		assertEquals("\t\t围城里的人想出去", text(review, R.id.reviewcommtenttitle));
		assertEquals("Alice的书评", text(review, R.id.reviewcommtenconntent));
		covered(review, R.id.reviewcommtentImage);
		// A new review has no comments, so the no-comments view must appear first.
		waitFor(visible(review, R.id.notreviewcommtent, true));

		click(review, R.id.reviewSomepraise);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The praise is checked on the server, not on the screen: the review's praise
				// count must reach 1.
				return new UserService().getSomepraise(reviewId()) == 1;
			}
		});
		click(review, R.id.reviewCommtentSend);
		waitForToast("亲!你什么都没写啊");
		((EditText) review.findViewById(R.id.reviewcommtentcontent)).setText("同感");
		// Once the empty send has been refused, a real comment hides the no-comments view, lists
		// one comment and clears the input.
		click(review, R.id.reviewCommtentSend);
		waitFor(visible(review, R.id.notreviewcommtent, false));
		ListView comments = (ListView) review.findViewById(R.id.reviewcommtentlistView);
		assertEquals(1, comments.getCount());
		assertEquals("同感", ((Commtent) comments.getItemAtPosition(0)).getContent());
		assertEquals("", text(review, R.id.reviewcommtentcontent));
	}

	@Test
	public void ownReviewCannotBeCommented() throws Exception {
		// There is no reader() call here, so Alice from @Before is still logged in and opens her
		// own review.
		ReviewAndCommtentActivity review = reviewPage(bookPage());
		assertEquals("不能给自己评论", text(review, R.id.reviewcommtentcontent));
		assertFalse(review.findViewById(R.id.reviewcommtentcontent).isEnabled());
		assertFalse(review.findViewById(R.id.reviewCommtentSend).isEnabled());
	}

	/** The book page of 围城 once its details, cover and reviews have arrived. */
	private BookInfoActivity bookPage() throws Exception {
		BookInfoActivity page = start(BookInfoActivity.class, new Intent(app, BookInfoActivity.class).putExtra("bookid", WEICHENG));
		waitFor(shows(page, R.id.bookinfotitle, "《围城》"));
		covered(page, R.id.bookinfoimage);
		waitFor(rows((ListView) page.findViewById(R.id.bookReviewListView), 1));
		return page;
	}

	/**
	 * Tapping the first review row must start the review page, which is then built from that
	 * intent.
	 */
	private static ReviewAndCommtentActivity reviewPage(BookInfoActivity page) throws Exception {
		clickRow((ListView) page.findViewById(R.id.bookReviewListView), 0);
		return next(page, ReviewAndCommtentActivity.class);
	}

	private static Callable<Boolean> visible(final Activity a, final int id, final boolean shown) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// GONE and INVISIBLE both count as not shown.
				return (a.findViewById(id).getVisibility() == View.VISIBLE) == shown;
			}
		};
	}
}
