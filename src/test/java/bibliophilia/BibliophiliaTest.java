/*
 * Drives the deployed webapp end to end: each test inserts its own books, users, authors and loans
 * over JDBC, requests pages through the get, post and status helpers, and checks the HTML, the
 * status codes or the database rows that result. Names carry a tag() suffix, so rows left by
 * earlier runs cannot satisfy an assertion. The mail test runs its own SMTP server on port 2525,
 * and the barcode tests decode the served PNG with ZXing. IsbnUtil is also checked directly,
 * without HTTP.
 */
package bibliophilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * What the webapp does, over HTTP against the app that Maven starts (mvn verify), on rows that each
 * test puts into PostgreSQL itself. The product-data stand-in (stubs/) must run on port 8081.
 */
public class BibliophiliaTest {

	/**
	 * Every helper prefixes its path with this, so the tests give paths relative to the webapp
	 * root.
	 */
	static final String APP = "http://localhost:8080/bibliophilia/";
	// Books of stubs/catalogue.tsv: one with a cover, one without.
	static final String COVER = "4774135356", NO_COVER = "4000801155";

	// ---- the top page, the book page, lending, the help page, the address filter

	@Test
	public void topPageShowsNewestAndRecentBooks() throws Exception {
		String tag = tag();
		// Emptying author and then books leaves only this test's rows for the top page's lists.
		update("delete from author");
		update("delete from books");
		// book() runs first as an argument and inserts the row; the update then ages it by four
		// months, and the asserts below expect it in neither list.
		update("update books set reg_date=current_timestamp - interval '4 months' where book_id=?", book(COVER, "古い本" + tag, ""));
		int lent = book(COVER, "表紙あり" + tag, "出版社");
		lend(lent, user("借り手" + tag, null));
		// An ISBN that the product service is expected not to know; like the null ISBN after it,
		// it must show [No Image].
		int unknown = book("9999999999", "未知" + tag, "出版社");
		int noIsbn = book(null, "ISBNなし" + tag, "出版社");
		String page = get("");
		// Each slice runs from one heading to the next, so a book found in one section is not
		// credited to the other.
		String newest = page.substring(page.indexOf("新着図書"), page.indexOf("最近登録された図書"));
		String recent = page.substring(page.indexOf("最近登録された図書"), page.indexOf("新システムの特徴"));
		assertTrue(newest.contains("images/" + COVER + ".S.png'></a><BR><a href='/bibliophilia/bookinfo.jsp?rent_book=-1&id=" + lent + "'>"));
		assertTrue(newest.contains("借り手" + tag + "さんに貸出中"));
		assertTrue(newest.contains("[No Image]<P><a href='/bibliophilia/bookinfo.jsp?rent_book=-1&id=" + unknown + "'>"));
		assertTrue(newest.contains("[No Image]<P><a href='/bibliophilia/bookinfo.jsp?rent_book=-1&id=" + noIsbn + "'>"));
		assertFalse(newest.contains("古い本"));
		assertTrue(recent.contains("表紙あり" + tag + "</a>"));
		assertTrue(recent.contains("借り手" + tag + "さんに貸出中"));
		assertFalse(recent.contains("古い本"));
		assertFalse(recent.contains("未知"));
	}

	@Test
	public void bookPageShowsEverything() throws Exception {
		String tag = tag();
		int id = book(COVER, "書籍<上>" + tag, "技術評論社");
		update("insert into author values (?, '著', ?), (?, '訳', ?)", id, "著者" + tag, id, "訳者" + tag);
		update("update books set comment=? where book_id=?", "コメント<b>" + tag, id);
		user("利用者" + tag, null);
		// A bad id fails the page, and its connection still goes back to the pool (8 at most).
		for (int i = 0; i < 9; i++)
			assertEquals(500, status("bookinfo.jsp?rent_book=-1&id=x"));
		String page = get("bookinfo.jsp?rent_book=-1&id=" + id);
		assertTrue(page.contains("『書籍&lt;上&gt;" + tag + "』"));
		assertTrue(page.contains("images/" + COVER + ".M.png"));
		assertTrue(page.contains("<TH>ISBN<TD> " + COVER));
		assertTrue(page.contains("技術評論社"));
		assertTrue(page.contains("著:著者" + tag + "<BR>"));
		assertTrue(page.contains("訳:訳者" + tag + "<BR>"));
		assertTrue(page.contains("コメント&lt;b&gt;" + tag));
		assertTrue(page.contains(">利用者" + tag));
		// The barcode uses the 13-digit form: 978 plus the first nine digits gives 978477413535,
		// which weighted 1,3,1,3... sums to 121, and (10 - 1) % 10 gives check digit 9.
		assertTrue(page.contains("BarcodeServlet?code=9784774135359"));
		assertFalse("not lent", page.contains("さんに貸出中"));
	}

	@Test
	public void bookWithoutCoverShowsNoImage() throws Exception {
		String page = get("bookinfo.jsp?rent_book=-1&id=" + book(NO_COVER, "表紙なし" + tag(), "岩波書店"));
		assertTrue(page.contains("[No Image]"));
		// By the same rule, 978400080115 sums to 93, so the check digit is 7.
		assertTrue(page.contains("BarcodeServlet?code=9784000801157"));
	}

	@Test
	public void lendingRecordsTheBorrower() throws Exception {
		String tag = tag();
		int id = book(COVER, "貸出" + tag, "出版社");
		int user = user("貸出先" + tag, null);
		// A rent_book other than -1, here the user's id, lends the book as the page is shown; -1
		// only shows the page.
		String page = get("bookinfo.jsp?rent_book=" + user + "&id=" + id);
		assertTrue(page.contains("貸出先" + tag + "さんに貸出中"));
		assertEquals(String.valueOf(user), one("select user_id from books where book_id=?", id));
		assertTrue(get("").contains("貸出先" + tag + "さんに貸出中"));
	}

	@Test
	public void helpPageWithBannerMenuAndPicture() throws Exception {
		String page = get("help/index.jsp");
		assertTrue(page.contains("<H2>使用方法</H2>"));
		assertTrue(page.contains("Bibliophilia</a> - 中村研書籍管理システム"));
		assertTrue(page.contains("/bibliophilia/reg_user.jsp"));
		HttpURLConnection png = (HttpURLConnection) new URL(APP + "reg/isbn.png").openConnection();
		assertEquals(200, png.getResponseCode());
		assertEquals("image/png", png.getContentType());
	}

	@Test
	public void addressFilterRefusesOtherAddresses() throws Exception {
		Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), 8080, InetAddress.getByName("127.0.0.2"), 0);
		socket.getOutputStream().write("GET /bibliophilia/ HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
		String status = new String(read(socket.getInputStream()), "US-ASCII");
		socket.close();
		assertTrue(status, status.startsWith("HTTP/1.1 403"));
		assertEquals(200, ((HttpURLConnection) new URL("http://127.0.0.1:8080/bibliophilia/").openConnection()).getResponseCode());
	}

	// ---- the user page

	@Test
	public void userPageRegistersListsLoansAndReturns() throws Exception {
		String tag = tag();
		post("reg_user.jsp", "name", "山田" + tag, "mail", "yamada@localhost");
		post("reg_user.jsp", "name", "Suzuki" + tag, "mail", "");
		int user = Integer.parseInt(one("select user_id from user_info where name=?", "山田" + tag));
		// An empty mail field is expected to be stored as NULL, not as an empty string.
		assertNull(one("select mail from user_info where name=?", "Suzuki" + tag));
		int id = book(COVER, "返却" + tag, "出版社");
		get("bookinfo.jsp?rent_book=" + user + "&id=" + id);
		String page = get("reg_user.jsp");
		// This slice needs 山田's entry to come before Suzuki's on the page; otherwise substring
		// throws.
		String loans = page.substring(page.indexOf("山田" + tag), page.indexOf("Suzuki" + tag));
		assertTrue(loans.contains("bookinfo.jsp?rent_book=-1&id=" + id + "'>返却" + tag + "</a>"));
		post("reg_user.jsp", "return_book", String.valueOf(id));
		// Nine failing returns, as on the book page, check that each failure releases its database
		// connection.
		for (int i = 0; i < 9; i++)
			assertEquals(500, status("reg_user.jsp?return_book=x"));
		assertNull(one("select user_id from books where book_id=?", id));
		assertNull(one("select rent_date from books where book_id=?", id));
		assertFalse(get("bookinfo.jsp?rent_book=-1&id=" + id).contains("さんに貸出中"));
		assertFalse(get("").contains("山田" + tag + "さんに貸出中"));
	}

	@Test
	public void userPageRefusesEmptyName() throws Exception {
		String count = one("select count(*) from user_info");
		assertTrue(post("reg_user.jsp", "name", "", "mail", "x@localhost").contains("名前を入力してください。"));
		assertEquals(count, one("select count(*) from user_info"));
	}

	// ---- editing and deleting a book

	@Test
	public void editFixesNineDigitIsbn() throws Exception {
		String tag = tag();
		// A double quote in the title must reach the edit form's value attribute as &quot;.
		int id = book(null, "旧題\"" + tag, "出版社");
		assertTrue(get("reg/edit_bookinfo.jsp?book_id=" + id).contains("value=\"旧題&quot;" + tag + "\""));
		// With isbn_fix on, 4-7741-3535 loses its hyphens and gains a check digit:
		// 4×10+7×9+...+5×2 = 247, 247 % 11 = 5, and (11 - 5) % 11 = 6, which gives COVER,
		// 4774135356.
		String page = post("reg/edit_bookinfo.jsp", "book_id", String.valueOf(id), "title", "新題" + tag,
				"isbn", "4-7741-3535", "isbn_fix", "on", "manufacturer", "技術評論社", "comment", "改訂");
		assertTrue(page.contains("『新題" + tag + "』"));
		assertTrue(page.contains("<TH>ISBN<TD> " + COVER));
		assertTrue(page.contains("images/" + COVER + ".M.png"));
		assertTrue(page.contains("BarcodeServlet?code=9784774135359"));
	}

	@Test
	public void editWithoutFixKeepsIsbnAsTyped() throws Exception {
		int id = book(null, "修正なし" + tag(), "出版社");
		post("reg/edit_bookinfo.jsp", "book_id", String.valueOf(id), "title", "修正なし", "isbn", "477413535",
				"manufacturer", "", "comment", "");
		assertEquals("477413535", one("select isbn from books where book_id=?", id));
	}

	@Test
	public void checkDigitRule() {
		// 489471499 sums to 320, 320 % 11 = 1, and 11 - 1 = 10, which is written as X.
		assertEquals("489471499X", IsbnUtil.addCheckDigit("4-89471-499"));
		assertEquals("4000801155", IsbnUtil.addCheckDigit("400080115"));
		// Without the hyphens this is ten digits, not nine, so the input comes back untouched,
		// hyphens included.
		assertEquals("4-7741-3535-6", IsbnUtil.addCheckDigit("4-7741-3535-6"));
		assertEquals("9784894714991", IsbnUtil.toNewSystem("489471499X"));
		assertEquals("！要登録！", IsbnUtil.toNewSystem("！要登録！"));
	}

	@Test
	public void deleteRemovesBookAndAuthors() throws Exception {
		String tag = tag();
		int id = book(COVER, "削除" + tag, "出版社");
		update("insert into author values (?, '著', ?)", id, "著者" + tag);
		assertTrue(get("").contains("削除" + tag));
		assertFalse(post("reg/delete_book.jsp", "bookid", String.valueOf(id)).contains("削除" + tag));
		assertEquals("0", one("select count(*) from author where book_id=?", id));
	}

	// ---- choosing an ISBN by title

	@Test
	public void chooseIsbnByTitle() throws Exception {
		// The placeholder ISBN and the null publisher make the book page show the book as 未登録,
		// with a keywords field.
		int id = book("！要登録！", "プログラミング", null);
		String page = get("bookinfo.jsp?rent_book=-1&id=" + id);
		assertTrue(page.contains("未登録"));
		String keywords = page.replaceAll("(?s).*name='keywords' value='([^']*)'.*", "$1");
		// A post with keywords lists the matches from the product service; the post with isbn
		// below picks one of them and shows the updated book page.
		String list = post("reg/reg_name.jsp", "bookid", String.valueOf(id), "keywords", keywords);
		assertTrue(list.contains("Javaプログラミング入門"));
		assertTrue(list.contains("UNIXプログラミング環境"));
		assertFalse(list.contains("数学辞典"));
		page = post("reg/reg_name.jsp", "bookid", String.valueOf(id), "isbn", COVER);
		assertTrue(page.contains("<TH>ISBN<TD> " + COVER));
		assertTrue(page.contains("images/" + COVER + ".M.png"));
	}

	@Test
	public void chooseIsbnWithNoMatch() throws Exception {
		String page = post("reg/reg_name.jsp", "bookid", String.valueOf(book("！要登録！", "無い本", null)),
				"keywords", "存在しない　書籍");
		assertTrue(page.contains("該当する書籍は見つかりませんでした。"));
	}

	// ---- return reminder and barcode

	@Test
	public void reminderMailNamesTheBook() throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(2525, "127.0.0.1", "smtp"));
		smtp.start();
		try {
			String tag = tag();
			int id = book(COVER, "催促" + tag, "出版社");
			lend(id, user("催促先" + tag, "borrower@localhost"));
			String page = get("bookinfo.jsp?rent_book=-1&id=" + id);
			assertTrue(page.contains("mail('borrower@localhost','" + id + "')"));
			get("MailPostServlet?TO=borrower@localhost&BOOKID=" + id);
			// Waits up to 5000 ms for one message, since delivery may lag behind the HTTP reply.
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			MimeMessage[] mails = smtp.getReceivedMessages();
			assertEquals(1, mails.length);
			assertEquals("borrower@localhost", mails[0].getAllRecipients()[0].toString());
			assertTrue(((String) mails[0].getContent()).contains("『催促" + tag + "』"));
		} finally {
			// Stopped in finally, so port 2525 is free for the next run even when an assert fails.
			smtp.stop();
		}
	}

	@Test
	public void barcodeReadsBackAsIsbn13() throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(APP + "BarcodeServlet?code=9784774135359").openConnection();
		assertEquals("image/png", con.getContentType());
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
				new BufferedImageLuminanceSource(ImageIO.read(con.getInputStream()))));
		// ZXing reads the picture back, and getting the same digits shows that the PNG is a
		// readable EAN-13.
		assertEquals("9784774135359", new MultiFormatReader().decode(bitmap).getText());
	}

	@Test
	public void barcodeRefusesBadCode() throws Exception {
		// A wrong check digit (0 for 9), only 12 digits, and non-digits; each is URL-encoded so
		// the full-width characters survive.
		for (String code : new String[] { "9784774135350", "978477413535", "！要登録！" })
			assertEquals(code, 400, status("BarcodeServlet?code=" + URLEncoder.encode(code, "UTF-8")));
	}

	// ---- helpers

	static String tag() {
		// Base 36 of System.nanoTime() gives a short suffix that keeps this run's names apart from
		// rows left by other runs.
		return Long.toString(System.nanoTime(), 36);
	}

	static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/bibliophilia", "bibliophilia", "bibliophilia");
	}

	/**
	 * Binds args to the ? marks in order and returns the first column of the first row as a
	 * string, or null when there is no row; the connection is closed in finally either way.
	 */
	static String one(String sql, Object... args) throws Exception {
		Connection con = db();
		try {
			PreparedStatement stmt = con.prepareStatement(sql);
			for (int i = 0; i < args.length; i++)
				stmt.setObject(i + 1, args[i]);
			ResultSet rs = stmt.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			con.close();
		}
	}

	static void update(String sql, Object... args) throws Exception {
		// Adding returning 0 lets INSERT, UPDATE and DELETE run through executeQuery, which needs
		// a result set; the rows it returns are ignored.
		one(sql + " returning 0", args);
	}

	static int book(String isbn, String title, String manufacturer) throws Exception {
		return Integer.parseInt(one("insert into books(isbn, title, manufacturer) values (?, ?, ?) returning book_id",
				isbn, title, manufacturer));
	}

	static int user(String name, String mail) throws Exception {
		return Integer.parseInt(one("insert into user_info(name, mail) values (?, ?) returning user_id", name, mail));
	}

	static void lend(int book, int user) throws Exception {
		update("update books set user_id=?, rent_date=current_timestamp where book_id=?", user, book);
	}

	/**
	 * Only the status is read, so 4xx and 5xx answers come back as codes instead of exceptions.
	 */
	static int status(String path) throws Exception {
		return ((HttpURLConnection) new URL(APP + path).openConnection()).getResponseCode();
	}

	static String get(String path) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(APP + path).openConnection();
		// Asserted before reading, because getInputStream throws on an error status.
		assertEquals(path, 200, con.getResponseCode());
		return new String(read(con.getInputStream()), "UTF-8");
	}

	static String post(String path, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		// Builds a form-encoded body from name and value pairs; only the values are URL-encoded,
		// so the names must already be plain.
		for (int i = 0; i < form.length; i += 2)
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		HttpURLConnection con = (HttpURLConnection) new URL(APP + path).openConnection();
		con.setDoOutput(true);
		OutputStream out = con.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		assertEquals(path, 200, con.getResponseCode());
		return new String(read(con.getInputStream()), "UTF-8");
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			bytes.write(buf, 0, n);
		return bytes.toByteArray();
	}
}
