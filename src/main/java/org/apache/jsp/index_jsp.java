/*
 * Renders the Bibliophilia home page as HTML from a servlet request. It opens one pooled JDBC
 * connection from JNDI and runs two queries on it: the three most recently registered books, and
 * every book registered in the last three months. The recent rows go into parallel vectors, and a
 * shuffled index list picks up to four of them to show. BookInfo is looked up by ISBN to get cover
 * images, and titles and borrower names pass through escapeHtml before output. The finally block
 * returns the page context and closes the connection.
 */
package org.apache.jsp;

import bibliophilia.BookInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

public final class index_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  private static java.util.List _jspx_dependants;

  public Object getDependants() {
    return _jspx_dependants;
  }

  /** Escapes text for safe inclusion in HTML. */
  private static String escapeHtml(String text) {
    if (text == null)
      return null;
    // Each special character becomes its entity and every other character is copied unchanged, so
    // "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;"; a null input returns null, which string
    // concatenation then prints as "null".
    StringBuilder sb = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    JspWriter out = null;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;
    Connection con = null;


    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html;charset=UTF-8");
      // Asks for a page context with a session, an 8192-character output buffer and auto-flush, so
      // the error handler below can still clear output that has not yet been flushed.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      pageContext.getServletContext();
      pageContext.getServletConfig();
      pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;


      out.write("\n");
      out.write("<html>\n");
      out.write("<head>\n");
      out.write("  <!--jsp:include page=\"htitle.jsp\"/-->\n");
      out.write("  <title>Bibliophilia - 中村研書籍管理システム</title>\n");
      out.write("  <link rel=\"stylesheet\" href=\"style/common.css\" TYPE=\"text/css\">\n");
      out.write("</head>\n");
      out.write("<body>\n");
      // title.jsp is included without flushing first, so its output joins the same response stream
      // between the head and the table.
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "title.jsp", out, false);
      out.write('\n');

	// The DataSource is looked up per request under java:comp/env, and the connection is stored in
	// con so the finally block can close it even if rendering throws.
	javax.naming.InitialContext ic = new javax.naming.InitialContext();
	javax.sql.DataSource ds = 
	    (javax.sql.DataSource) ic.lookup("java:comp/env/jdbc/bibliophilia");
	 con = ds.getConnection();

	 // The database adds a negative three-month interval to the current timestamp, so only books
	 // registered after that cutoff are read. The left join keeps books with no matching user_info
	 // row, and their name column comes back null.
	 PreparedStatement stmt = con.prepareStatement("select isbn, title, reg_date, name, book_id from " 
		  + " (select * from books left join user_info on books.user_id=user_info.user_id) as b "
		                                               + "where reg_date >  current_timestamp + '-3 months'"	);
          ResultSet rs = stmt.executeQuery();

          // order holds the row indices of the parallel vectors. The vectors stay in query order and
          // order alone is shuffled, so each entry keeps its own row, even for two copies of one ISBN.
          java.util.Vector<Integer> order = new java.util.Vector<Integer>();
	  java.util.Vector<String> isbn = new java.util.Vector<String>();
	  java.util.Vector<Integer> bookids = new java.util.Vector<Integer>();
          java.util.Vector<String> title = new java.util.Vector<String>();
          java.util.Vector<java.sql.Date> regdate = new java.util.Vector<java.sql.Date>();
	  java.util.Vector<String> users = new java.util.Vector<String>();
    	  int i=0;

          // Column positions follow the select list: 1 isbn, 2 title, 3 reg_date, 4 name, 5
          // book_id. The five vectors and order all grow by one per row, so index k refers to the
          // same book in each. With three rows, order ends as [0, 1, 2].
          while(rs.next()){
		 order.add(i);
	  	 users.add(rs.getString(4));
		 isbn.add(rs.getString(1));
		 bookids.add(rs.getInt(5));
		 title.add(rs.getString(2));
		 regdate.add(rs.getDate(3));		 

	     i++;
          }
	  stmt.close();
          rs.close();

	  // Recently registered books are shown in random order
	  Collections.shuffle(order);
      	
      out.write("\n");
      out.write("<TABLE width = \"640\">\n");
      out.write(" ");
      org.apache.jasper.runtime.JspRuntimeLibrary.include(request, response, "menu.jsp", out, false);
      out.write("\n");
      out.write("<TD valign=\"top\">\n");
      out.write("<H2>中村研書籍管理システム </H2>\n");
      out.write("<p>\n");
      out.write("ようこそ　Bibliophiliaへ。\n");
      out.write("<p>\n");
      out.write("貸出記録を付ける方は、最初に利用者登録をしてください。\n");
      out.write("\n");
      out.write("<H3>新着図書</H3>\n");
      out.write("最も最近に登録された3冊の書籍です。\n");
      out.write("<TABLE cellpadding=\"15\">\n");

	  // This second query runs on the same open connection and needs no date filter. Sorting by
	  // reg_date descending with limit 3 gives the newest three books of any age.
	  PreparedStatement stmt_new = con.prepareStatement("select isbn, title, reg_date, name, book_id from " +
							    " (select * from books " +
							    " left join user_info on books.user_id=user_info.user_id) as b " +
							    "order by reg_date desc limit 3");
	  rs = stmt_new.executeQuery();
	  while(rs.next()){
	      try {
		  String isbn_ = rs.getString(1);
		  String title_ = rs.getString(2);
		  java.sql.Date date_ = rs.getDate(3);
		  String name_ = rs.getString(4);
		  int bookid_ = rs.getInt(5);
		  
		  BookInfo info_ = null;
		  if(isbn_ != null)
		      info_ = BookInfo.getInfoByISBN(isbn_);
		  // A missing ISBN or a failed lookup gives an array of three nulls, so images[0] is null
		  // and the entry falls to the "[No Image]" branch. images[0] is used as the img source
		  // and images[2] as the link around it.
		  String[] images = info_ == null ? new String[3] : info_.getImage();
		  if(images[0] != null){
		  	out.println("<td valign='TOP'><Center>" +
			    "<a href='" + images[2] + "'><img src='" + images[0] + "'></a><BR>" +
			    "<a href='/bibliophilia/bookinfo.jsp?rent_book=-1&id=" +
				      bookid_ + "'>" + escapeHtml(title_) + "</a>");
		  }else{
		  	out.println("<TD>[No Image]<P><a href='/bibliophilia/bookinfo.jsp?rent_book=-1&id=" +
				    bookid_ + "'>" + escapeHtml(title_) + "</A>");
		  }
		  // A java.sql.Date prints as yyyy-mm-dd. A null borrower name means the left join found
		  // no user, and no loan line is printed.
		  out.println("<BR><font color='#888888'><pre>" + date_ + "登録");
		  if(name_!=null)
		    out.println("<BR>" + escapeHtml(name_) + "さんに貸出中");	
	      } catch (Exception e){}
	  }
	  stmt_new.close();
	  rs.close();
  	  con.close();

      out.write("\n");
      out.write("</TABLE>\n");
      out.write("<H3>最近登録された図書</H3>\n");
      out.write("<table>\n");
	int j = 0;
	// The loop stops after four shown entries or when the rows run out. Entries without an image,
	// or whose lookup throws, do not advance j. With ten rows where the third shuffled entry has
	// no image, the shuffled entries 1, 2, 4 and 5 are shown.
	for(i=0;i<isbn.size() && j<4;i++) {
	     String ISBN = isbn.elementAt(order.elementAt(i));
	      try {
	     // If the lookup returns null, getImage throws, and the catch below skips that entry.
	     BookInfo info = BookInfo.getInfoByISBN(ISBN);
	     String[] images = info.getImage();
	     if(images[0] != null){
		 out.println("<tr><td><a href='" + images[2] + "'><img src='" + images[0] + "'></a>");
		 // The index is taken from order, not from i, because i walks the shuffled order.
		 int index = order.elementAt(i);
		 out.println("<td><font><a href='/bibliophilia/bookinfo.jsp?rent_book=-1&id=" +
			                                bookids.elementAt(index) + "'>" + escapeHtml(title.elementAt(index)) + "</a></font>");
		 out.println("<br><font color='#888888'>登録: " + regdate.elementAt(index));
		 if(users.elementAt(index)!=null)
		     out.println(" &nbsp; " + escapeHtml(users.elementAt(index)) + "さんに貸出中");
		 out.println("</font>");
		 j++;
	     }
	  } catch (Exception e){}
	}
      out.write("\n");
      out.write("</table>\n");
      out.write("<H3>新システムの特徴</H3>\n");
      out.write("<UL>\n");
      out.write("<LI>書籍の登録が簡単です\n");
      out.write("    <UL>バーコードで書籍登録ができます。旧システムでは著者名や\n");
      out.write("    タイトルを入力する必要がありましたが、その必要はなくなりました。</UL>\n");
      out.write("<LI>中村研に存在の確認されている書籍のみが登録されています\n");
      out.write("    <UL>所在の確認されている456冊が登録されています。(2006-6-21現在)</UL>\n");
      out.write("<LI>簡単に大量に貸出記録を付けることができます\n");
      out.write("    <UL>一度に沢山の書籍を借りる際は、メニューの一括貸出機能が便利です。\n");
      out.write("    バーコードリーダーを併せてご利用ください。</UL>\n");
      out.write("</UL>\n");
      out.write("<H3>よくある質問</H3>\n");
      out.write("<LI>返却\n");
      out.write("<UL>\n");
      out.write("    <a href=\"/bibliophilia/reg_user.jsp\">利用者情報</A>のページから\n");
      out.write("        行ってください。\n");
      out.write("</UL>\n");
      out.write("<LI>登録されていない本\n");
      out.write("<UL>\n");
      out.write("    中村研の所有の本はこのシステムに登録してください。\n");
      out.write("    ただし、登録する前に、個人の所有ではないことをご確認ください。\n");
      out.write("</UL>\n");
      out.write("<LI>画像のない本<p>\n");
      out.write("<UL>\n");
      out.write("    画像が表示されない理由はいくつか考えられます。\n");
      out.write("<p>\n");
      out.write("    <LI>ISBN番号が未登録。\n");
      out.write("    <UL>ISBN番号を登録すると表示されるでしょう。\n");
      out.write("    または、書籍の情報ページで、更新ボタンを押して\n");
      out.write("    適切なISBN番号を選択してください。\n");
      out.write("    </UL>\n");
      out.write("    <LI>ISBN番号が不完全\n");
      out.write("    <UL>ときどき、9桁しか登録していない書籍があります。\n");
      out.write("    書籍の情報を編集するページで、ISBNの自動修正をオンのまま\n");
      out.write("    情報を更新すると、自動的に修正されます。\n");
      out.write("    </UL>\n");
      out.write("    <LI>Amazonに画像がない\n");
      out.write("    <UL>古い書籍などでそのようなケースがあります。\n");
      out.write("    </UL>\n");
      out.write("</UL>\n");
      out.write("<LI>最近登録された図書\n");
      out.write("<UL>\n");
      out.write("    最近3ヶ月間に登録されたものの中からランダムに表示しています。\n");
      out.write("</UL>\n");
      out.write("<LI>バグ\n");
      out.write("    <UL>\n");
      out.write("    このシステムは中村研で開発しています。<br>バグ、不具合等のご連絡は\n");
      out.write("    <a href=\"mailto:support@lab.example\">田中</a>まで。\n");
      out.write("    </UL>\n");
      out.write("</UL>\n");
      out.write("\n");
      out.write("\n");
      out.write("<TD>\n");
      out.write("</table>\n");
      out.write("</body>\n");
      out.write("</html>\n");
    } catch (Throwable t) {
      // SkipPageException ends the page quietly. Any other throwable discards the buffered output
      // and is passed to the page context's error handling.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Always returns the page context to the factory and the connection to the pool, whether or not
      // rendering succeeded.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
      // SQLException from close is ignored so that it cannot hide the page's own outcome.
      if (con != null) try { con.close(); } catch (java.sql.SQLException e) {}
    }
  }
}
