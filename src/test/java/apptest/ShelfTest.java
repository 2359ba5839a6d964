package apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;

import com.Zenvonia.book.MainActivity;
import com.Zenvonia.bookinfo.BookInfoActivity;
import com.Zenvonia.domain.BookBean;
import com.Zenvonia.domain.Parameter;
import com.Zenvonia.service.UserService;
import com.Zenvonia.util.DataApplication;
import com.hanlinshushe.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import host.Host;

/** The shelf (MainActivity, tab 0). */
public class ShelfTest extends BookTest {

	@Test
	public void shelfShowsCountsAndPagedCoversOpensAndDeletesBooks() throws Exception {
		// Every book of the catalogue (more than one page of nine) on one reader's shelf, one praised.
		Set<String> isbns = new HashSet<String>();
		for (String line : Files.readAllLines(new File("stubs/bookserver/data/books.tsv").toPath())) {
			if (line.matches("\\d{13}\t.*")) {
				isbns.add(line.substring(0, 13));
			}
		}
		String fan = reader("Fan");
		String owner = reader("Owner");
		addBooks("好书", isbns.toArray(new String[0]));
		logIn(fan, PW);
		praise(reviewId());
		logIn(owner, PW);
		DataApplication.NickName = "Owner";
		DataApplication.Avatar = "3.png";

		MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
		assertEquals(0, MainActivity.mTabPager.getCurrentItem());
		assertEquals("Owner", text(main, R.id.username));
		assertEquals(64, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.Avatar)).getDrawable()).getBitmap().getWidth());
		waitFor(shows(main, R.id.count, "共" + isbns.size() + "本书"));
		assertEquals("8.9星", text(main, R.id.praises));
		assertEquals("获1个赞", text(main, R.id.avg));

		GridView grid = (GridView) main.findViewById(R.id.mybookGridView);
		waitFor(rows(grid, 9));
		Host.run(300);
		assertEquals(9, grid.getCount());
		grid.setSelection(8);
		waitFor(rows(grid, isbns.size()));
		Host.run(500);
		assertEquals(isbns, ids(grid));

		covered(row(grid, 0), R.id.itemimageView);
		clickRow(grid, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(BookInfoActivity.class.getName(), open.getComponent().getClassName());
		String first = ((BookBean) grid.getItemAtPosition(0)).getId();
		assertEquals(first, open.getStringExtra("bookid"));

		grid.getOnItemLongClickListener().onItemLongClick(grid, row(grid, 0), 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要删除这本书吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(shows(main, R.id.count, "共" + (isbns.size() - 1) + "本书"));
		isbns.remove(first);
		assertEquals(isbns, ids(grid));
	}

	private static void praise(String reviewId) {
		List<Parameter> p = new ArrayList<Parameter>();
		p.add(new Parameter("ReviewId", reviewId));
		assertEquals(201, new UserService().postSomepraise(p));
	}


	private static Set<String> ids(GridView grid) {
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < grid.getCount(); i++) {
			assertTrue(ids.add(((BookBean) grid.getItemAtPosition(i)).getId()));
		}
		return ids;
	}
}
