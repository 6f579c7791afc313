/*
 * Renders the detail page for one book, chosen by the id request parameter, and also lends the
 * book out. When rent_book holds a user id, the book's user_id and rent date are updated before
 * anything is read. The page then reads the book row, the book's author roles and names, and every
 * user's id, name and mail from a JNDI data source. It closes the connection before writing the
 * HTML. The page shows a cover image or a registration form, a user list for lending, and the
 * current borrower with a button that asks a mail servlet to send a reminder, plus delete, edit
 * and barcode links.
 */
package org.apache.jsp;

import bibliophilia.BookInfo;
import bibliophilia.Creator;
import bibliophilia.HtmlUtil;
import bibliophilia.IsbnUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.sql.DataSource;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspRuntimeLibrary;
import org.apache.jasper.runtime.JspSourceDependent;

public final class bookinfo_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * Never assigned in this class, so getDependants returns null.
   */
  private static List _jspx_dependants;

  public Object getDependants() {
    return _jspx_dependants;
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    JspWriter out = null;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;
    // Declared outside the try so that the finally block can still close the connection if an
    // exception stops the page before the explicit close.
    Connection con = null;


    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html;charset=UTF-8");
      // The page context is created with a session, an 8192-byte output buffer and autoflush on;
      // out writes into that buffer, which the catch block clears on error.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      pageContext.getServletContext();
      pageContext.getServletConfig();
      pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\n");
      
   String title = null;
   String isbn = null;
   Creator[ ] authors = null;
   Date reg_date = null;
   String manufacturer = null;
   // Stays -1 only when no books row matches the id; a SQL NULL user_id is read by getInt as 0.
   int user_id = -1;
   // Both maps are keyed by user name, so users who share a name collapse into one entry and the
   // later row wins.
   HashMap<String, Integer>idmap = null;
   HashMap<String, String>mailmap = null;
   int rent_book = 0;

   idmap = new HashMap<String, Integer>();
   mailmap = new HashMap<String, String>();
   user_id = -1;
   rent_book = 0;
   con =null;
   title = null;
   isbn = null;
   authors = null;
   reg_date = null;
   manufacturer = null;
   String comment =""; 
	
      out.write("\n");
      out.write("\n");
      out.write("<html>\n");
      out.write("<head>\n");
      out.write(" ");
      // The included page's output is written inline with flush set to false, so this page's
      // buffered output is not flushed first.
      JspRuntimeLibrary.include(request, response, "htitle.jsp", out, false);
      out.write("\n");
      out.write(" <script language=\"Javascript\">\n");
      out.write("function createXmlHttp(){\n");
      out.write("    if (window.XMLHttpRequest) {             // Mozilla, Firefox, Safari, IE7\n");
      out.write("        return new XMLHttpRequest();\n");
      out.write("    } else if (window.ActiveXObject) {       // IE5, IE6\n");
      out.write("        try {\n");
      out.write("            return new ActiveXObject(\"Msxml2.XMLHTTP\");    // MSXML3\n");
      out.write("        } catch(e) {\n");
      out.write("            return new ActiveXObject(\"Microsoft.XMLHTTP\"); // MSXML2\ufffd\u07a4\ufffd\n");
      out.write("        }\n");
      out.write("    } else {\n");
      out.write("        return null;\n");
      out.write("    }\n");
      out.write("}\n");
      out.write(" function mail(mail, bookid)\n");
      out.write(" {\n");
      out.write("   try {\n");
      out.write("     var httpObj = createXmlHttp();\n");
      out.write("     if (httpObj != null)\n");
      out.write("     {\n");
      out.write("         httpObj.open(\"GET\",\"/bibliophilia/MailPostServlet?TO=\" + encodeURIComponent(mail) + \"&BOOKID=\" + bookid, true);\n");
      out.write("         httpObj.send(null);\n");
      out.write("         alert(\"\u30e1\u30c3\u30bb\u30fc\u30b8\u3092\u9001\u4fe1\u3057\u3066\u307f\u307e\u3057\u305f\");\n");
      out.write("     }else {\n");
      out.write("       alert(\"httpObh is null\");\n");
      out.write("     }\n");
      out.write("   }catch(e){\n");
      out.write("       alert(e.message);\n");
      out.write("   }\n");
      out.write(" }\n");
      out.write(" </script>\n");
      out.write("<style type=\"text/css\">\n");
      out.write("TH {\n");
      out.write("    background-color: #DDFFDD\n");
      out.write("}\n");
      out.write("</style>\n");
      out.write("<link rel=\"stylesheet\" href=\"style/common.css\" TYPE=\"text/css\">\n");
      out.write("<script language=\"JavaScript\">\n");
      out.write("    function deleteBook(x){\n");
      out.write("        if(confirm(\"\u3053\u306e\u66f8\u7c4d\u306e\u60c5\u5831\u3092\u524a\u9664\u3057\u307e\u3059\u304b\uff1f\")){\n");
      out.write("            document.delete_book.submit();\n");
      out.write("        }\n");
      out.write("    }\n");
      out.write("    function rent(){\n");
      // Index 0 is the "-" placeholder option, so the form is submitted only after a real user is
      // chosen.
      out.write("        if(0 == document.getElementsByName(\"rent_book\")[0].selectedIndex){\n");
      out.write("            alert(\"\u30e6\u30fc\u30b6\u3092\u6307\u5b9a\u3057\u3066\u304f\u3060\u3055\u3044\u3002\");\n");
      out.write("        }else {\n");
      out.write("            document.rent_form.submit();\n");
      out.write("        }\n");
      out.write("    }\n");
      out.write("</script>\n");
      out.write("</head>\n");
      out.write("<BODY>\n");
      JspRuntimeLibrary.include(request, response, "title.jsp", out, false);
      out.write("\n");
      out.write("<TABLE>\n");
      JspRuntimeLibrary.include(request, response, "menu.jsp", out, false);
      out.write("\n");
      out.write("<TD>\n");
      
 	// The value "0" leaves rent_book at 0, which skips the update below; any positive number is
 	// taken as the borrower's user id.
 	if(!request.getParameter("rent_book").equals("0")){
  		rent_book = Integer.parseInt(request.getParameter("rent_book"));
  	}

   InitialContext ic = new InitialContext();
   DataSource ds = (DataSource)ic.lookup("java:comp/env/jdbc/bibliophilia");
   con = ds.getConnection();
   PreparedStatement stmt = con.prepareStatement("select isbn, title, reg_date, manufacturer, user_id, comment  from books where books.book_id=? ");
   PreparedStatement stmta = con.prepareStatement("select arole, name from author where book_id=?");
  
 	// The update runs before the select, so the reloaded page shows the new borrower at once.
 	if(rent_book > 0){
  		PreparedStatement update = con.prepareStatement("update books set user_id=?, rent_date=current_timestamp where book_id=?");
  		update.setInt(1, rent_book);
  		update.setInt(2,Integer.parseInt(request.getParameter("id")));
  		update.executeUpdate();
  		update.close();
  	}

   stmt.setInt(1,Integer.parseInt(request.getParameter("id")));
   stmta.setInt(1,Integer.parseInt(request.getParameter("id")));
   ResultSet rs = stmt.executeQuery();

   // If several rows matched, the last one would overwrite the earlier values; with no row, the
   // fields keep their initial null, -1 and empty values.
   while(rs.next()) {
     isbn = rs.getString(1);
     title = rs.getString(2);
     reg_date = rs.getDate(3);
     manufacturer = rs.getString(4);
     user_id = rs.getInt(5);
     comment = rs.getString(6);
   }

   rs.close();
   stmt.close();

   rs = stmta.executeQuery();
   Vector<Creator> creators = new Vector<Creator>();
   while(rs.next()) {
     creators.add(new Creator(rs.getString(1), rs.getString(2)));
   }
   // The array is sized to the row count, so a book with no authors gives an empty array and
   // leaves the author cell blank.
   authors = creators.toArray(new Creator[creators.size()]);
   rs.close();
   stmta.close();

   // The stmt variable is reused for the user list, which both fills the lending select and
   // resolves the borrower's name further down.
   stmt = con.prepareStatement("select user_id, name, mail from user_info");
   rs = stmt.executeQuery();
   while(rs.next()){
     idmap.put(rs.getString(2), rs.getInt(1));
     mailmap.put(rs.getString(2), rs.getString(3));
   }
   stmt.close();
   rs.close();
   // The connection is closed here on success; the finally block calls close again and ignores any
   // SQLException.
   con.close();

      out.write("\n");
      out.write("<H2>\u66f8\u7c4d\u60c5\u5831</H2>\n");
      out.write("<H3>\u300e");
      out.print(HtmlUtil.escape(title));
      out.write("\u300f</H3>\n");
      
  	// Skipped when isbn is null or equals the fixed marker value that the page treats as not
  	// registered. Otherwise the cover is looked up by ISBN: images[1] becomes the img source and
  	// images[2] the link target, and a null source prints placeholder text instead.
  	if(isbn != null && !isbn.equals("\uff01\u8981\u767b\u9332\uff01")){
    	BookInfo info = BookInfo.getInfoByISBN(isbn);
    	String[] images = info.getImage();
    	if(images[1] == null){
      		out.println("[No Image]");
    	}else{
      		out.println("<a href='" + images[2] + "'><img src='" + images[1] + "'></a>");
    	}
  	}

      out.write("\n");
      out.write("<table>\n");
      out.write("<tr>\n");
      out.write("<TH>ISBN<TD> ");
      
  	// The same test chooses between showing the escaped ISBN and showing a form that posts the
  	// book id and title to the registration page.
  	if(isbn != null && !isbn.equals("\uff01\u8981\u767b\u9332\uff01")){
  		out.println(HtmlUtil.escape(isbn));
  	}else{
    	out.println("<form action='reg/reg_name.jsp' method='POST'>");
    	out.println("\u672a\u767b\u9332<input type='hidden' name='bookid' value='" + request.getParameter("id") + "' />");
    	out.println("<input type='hidden' name='keywords' value='" + HtmlUtil.escape(title) + "'/>");
    	out.println("<input type='submit' value='\u66f4\u65b0' >");
    	out.println("</form>");
    }

      out.write("\n");
      out.write("<TR>\n");
      out.write("<TH>\u51fa\u7248\u793e<TD> ");
      out.print(HtmlUtil.escape(manufacturer));
      out.write("\n");
      out.write("<TR>\n");
      out.write("<TH>\u8a73\u7d30\n");
      out.write("<TD><a href='http://www.amazon.co.jp/exec/obidos/ASIN/");
      out.print(HtmlUtil.escape(isbn));
      out.write("'>Amazon\u306e\u60c5\u5831</A>\n");
      out.write("<TR>\n");
      out.write("<TH>\u767b\u9332\u65e5\n");
      out.write("<TD>");
      // Printing a null Date writes the text "null".
      out.print(reg_date);
      out.write("\n");
      out.write("<TR>\n");
      out.write("<TH>\u8457\u8005\n");
      out.write("<TD>\n");
      
  	for(int i = 0; i < authors.length;i++){
    	out.println(HtmlUtil.escape(authors[i].getRole()) + ":" + HtmlUtil.escape(authors[i].getName()) + "<BR>");
  	}

      out.write("\n");
      out.write("<TR><TH>\u30b3\u30e1\u30f3\u30c8\n");
      out.write("<TD>");
      // comment is null when the column is SQL NULL, so it is replaced with an empty string before
      // escaping.
      out.print(HtmlUtil.escape(comment==null?"":comment));
      out.write("\n");
      out.write("<TR>\n");
      out.write("<TH>\n");
      out.write("<TD>\n");
      out.write("   ");

     // HashMap iteration order is unspecified, so the user options appear in no fixed order.
     Set<String> keyset = idmap.keySet();
     out.println("<form name='rent_form' action='bookinfo.jsp' method='GET'><select name='rent_book'>");
     // This empty-valued first option is the one that rent() refuses at index 0.
     out.println("<option value=''>-");
     Iterator<String> it = keyset.iterator();
     String key = null;
     while(it.hasNext()) {
       key = it.next();   
       out.println("<option value='"+idmap.get(key)+"'>"+ HtmlUtil.escape(key));
     }
     out.println("</select>");
     // The hidden id sends the book id back, so the reloaded page updates and shows the same book.
     out.println("<input type=hidden name=id value='"+request.getParameter("id")+"'>");
     out.println("<input onClick='javascript:rent()' type='button' value='\u501f\u308a\u308b'></form>");
  

   out.println("<TR><TH>\u8cb8\u51fa\u72b6\u6cc1<TD>");

   String mail = "";
   if (user_id != -1){
     it = keyset.iterator();
     // Only the first user holding this book is shown
     while(it.hasNext()){
       key = it.next();
       // idmap.get returns an Integer, which is unboxed here for the comparison with the int
       // user_id.
       if(idmap.get(key) == user_id){
         out.println(HtmlUtil.escape(key) + "\u3055\u3093\u306b\u8cb8\u51fa\u4e2d");
         out.println("");
         mail = mailmap.get(key);
         // The borrower's name is shown either way, but the reminder button appears only when a
         // mail value exists for that name.
         if (mail != null){
   
      out.write("\n");
      out.write("                <p>\n");
      out.write("    <input name=\"\" value=\"");
      out.print(HtmlUtil.escape(key));
      out.write("\u3055\u3093\u306b\u8fd4\u5374\u3092\u4fc3\u3059\"\n");
      out.write("    type=\"button\" onClick=\"javascript:mail('");
      // Backslashes are doubled before quotes are escaped so that the address fits inside a
      // single-quoted JavaScript string. Escaping quotes first would get their added backslashes
      // doubled as well. The result is then HTML-escaped for the attribute.
      out.print(HtmlUtil.escape(mail.replace("\\", "\\\\").replace("'", "\\'")));
      out.write('\'');
      out.write(',');
      out.write('\'');
      out.print(request.getParameter("id"));
      out.write("')\"/>\n");
      out.write("    <BR><font color=\"888888\">");
      out.print(HtmlUtil.escape(key));
      out.write("\u3055\u3093\u306b\u533f\u540d\u306e\u901a\u77e5\u30e1\u30fc\u30eb\u304c\u9001\u4fe1\u3055\u308c\u307e\u3059\u3002\n");
      out.write("        (\u30e1\u30fc\u30eb\u30a2\u30c9\u30ec\u30b9\u304c\u767b\u9332\u3055\u308c\u3066\u3044\u308b\u5834\u5408\u306e\u307f)</font>\n");
      out.write("\n");
      out.write("                ");

          }
         break;
        }
      }
    }

      out.write("\n");
      out.write("</table>\n");
      out.write("<p>\n");
      out.write("<form name=\"delete_book\" action=\"reg/delete_book.jsp\" method=\"POST\">\n");
      out.write("        <input type=\"hidden\" name=\"bookid\" value=\"");
      out.print(request.getParameter("id"));
      out.write("\" />\n");
      out.write("        <input type=\"button\" value=\"\u60c5\u5831\u3092\u524a\u9664\" onClick=\"javascript:deleteBook(");
      out.print(request.getParameter("id"));
      out.write(")\" />\n");
      out.write("        <input type=\"button\" value=\"\u60c5\u5831\u3092\u7de8\u96c6\" onClick=\"javascript:location.href='reg/edit_bookinfo.jsp?book_id=");
      out.print(request.getParameter("id"));
      out.write("'\" />\n");
      out.write("    </form>\n");
      out.write("    ");
  // Hyphens are stripped and the ISBN is converted with IsbnUtil.toNewSystem before it goes into
  // the barcode servlet's code parameter.
  if(null != isbn){
      out.println("<a href='BarcodeServlet?code=" + IsbnUtil.toNewSystem(isbn.replaceAll("-", "")) + "'>\u3053\u306e\u672c\u306e\u30d0\u30fc\u30b3\u30fc\u30c9\u3092\u5370\u5237</a>");
    }

      out.write("\n");
      out.write("</TABLE>\n");
      out.write("</body>\n");
      out.write("</html>\n");
      out.write("\n");
    } catch (Throwable t) {
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on both success and error: it returns the page context to the factory and closes the
      // connection, ignoring any close failure.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
      if (con != null) try { con.close(); } catch (java.sql.SQLException e) {}
    }
  }
}
