/*
 * Serves a fixed HTML help page, in Japanese, that explains the system's search, lending,
 * book-registration and user-registration menus and how to use a USB barcode scanner. Each request
 * gets a page context from the default JSP factory, writes the markup through that context's
 * buffered writer, and pulls in title.jsp and menu.jsp at fixed points in the layout. Any failure
 * clears the unsent buffer and goes to the page context's exception handling. The finally block
 * releases the page context on every path.
 */
package org.apache.jsp.help;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspRuntimeLibrary;
import org.apache.jasper.runtime.JspSourceDependent;

public final class index_jsp extends HttpJspBase
    implements JspSourceDependent {

  private static List _jspx_dependants;

  /**
   * Returns the class-wide static list, so every instance reports the same value.
   */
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


    try {
      // The factory is fetched first so the finally block can tell whether there is anything to
      // release; if this call fails, the factory stays null and the release is skipped.
      _jspxFactory = JspFactory.getDefaultFactory();
      // Set before the writer is obtained so that the UTF-8 charset applies to the Japanese text
      // written below.
      response.setContentType("text/html;charset=UTF-8");
      // Arguments mean: no error page URL, the page takes part in a session, an 8192-character
      // output buffer, and auto-flush when that buffer fills.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      // The return values here are discarded, so these calls matter only for any side effect
      // inside the page context.
      pageContext.getServletContext();
      pageContext.getServletConfig();
      pageContext.getSession();
      out = pageContext.getOut();
      // Keeps the top-level writer so the catch block can point out back at it before clearing.
      _jspx_out = out;

      out.write("\n");
      out.write("<html>\n");
      out.write("<body>\n");
      // Flush is false, so the included title output goes into the same buffer in order and can
      // still be cleared on error.
      JspRuntimeLibrary.include(request, response, "../title.jsp", out, false);
      out.write("\n");
      // Lays out two cells: the shared menu first, then the help text.
      out.write("<table width=\"640\">\n");
      out.write("<TD valign=\"TOP\">\n");
      JspRuntimeLibrary.include(request, response, "../menu.jsp", out, false);
      out.write("\n");
      out.write("<TD valign=\"TOP\">\n");
      out.write("<H2>使用方法</H2>\n");
      out.write("<H3>目次</H3>\n");
      out.write("<OL>\n");
      // These links jump to the named anchors left_menu and barcode_howto further down the page.
      out.write("    <LI><a href=\"#left_menu\">左側のメニューの利用方法</a>\n");
      out.write("    <LI><a href=\"#barcode_howto\">バーコードスキャナの利用方法</a>\n");
      out.write("</OL>\n");
      out.write("<HR>\n");
      out.write("<A name=\"left_menu\"></A>\n");
      out.write("<H2>左側のメニューの利用方法</H2>\n");
      out.write("<H3>キーワード検索</H3>\n");
      out.write("書籍のタイトルを検索できます。複数のキーワードを指定すると\n");
      out.write("and検索になります。キーワードを指定しなかった場合は\n");
      out.write("すべての書籍が表示されます。\n");
      out.write("<p>\n");
      out.write("なお、全角の空白は半角英数の空白に置き換えられてからキーワードに分解されるので、日本語のタイトルでもお手軽に入力できます。\n");
      out.write("<H3>ISBN検索</H3>\n");
      out.write("書籍のISBN番号で検索できます。\n");
      out.write("ISBN番号は13桁でも9桁でも検索できます。\n");
      out.write("ISBN番号の一部でも検索できます(13桁ISBNの先頭3桁と末尾1桁は除く)。\n");
      out.write("\n");
      out.write("<H3>貸出</H3>\n");
      out.write("一括貸出では、ISBN番号をまとめて入力することで、一度に大量の貸出記録を\n");
      out.write("つけることができます。入力にはバーコードスキャナなどを御活用ください。\n");
      out.write("この機能をご利用になるには、利用者登録が必要です。\n");
      out.write("<p>\n");
      out.write("個別の書籍の貸出については、キーワード検索やISBN検索のページから\n");
      out.write("各書籍のページを表示して、各書籍の詳細情報のページで貸出記録を行ってください。\n");
      out.write("\n");
      out.write("<H3>書籍登録</H3>\n");
      out.write("研究室で書籍を購入した際はこちらで登録してください。\n");
      out.write("<UL>\n");
      out.write("    <LI>ISBNで登録\n");
      out.write("    <BR>バーコードスキャナやISBN番号の手入力などで登録する場合は\n");
      out.write("    こちらをご利用ください。\n");
      out.write("    <LI>書籍名で登録\n");
      out.write("    <BR>バーコードスキャナが手元にない場合や、スキャナではうまく読み込めない\n");
      out.write("    場合、どれがISBN番号か分からない場合などはこちらをご利用ください。\n");
      out.write("    <LI>手入力\n");
      out.write("    <BR>ISBN番号の無い書籍や、ISBN番号で登録しようとしても該当する\n");
      out.write("        書籍が見つからない場合、また書籍名で検索しても該当する書籍が\n");
      out.write("        見つからない場合はこちらをご利用ください。\n");
      out.write("        <BR>(主に学会誌、小冊子など)\n");
      out.write("</UL>\n");
      out.write("<H3>利用者情報/利用登録</H3>\n");
      out.write("書籍の貸出記録を付ける方はこちらで最初に\n");
      out.write("利用者情報を登録してください。\n");
      out.write("また、こちらではユーザごとの貸出中の書籍の一覧を見たり、\n");
      out.write("返却を手軽に行えるようになっています。\n");
      out.write("<H3>左下の入力欄は何？</H3>\n");
      out.write("キーワードやISBN番号を入力すると簡易検索できます。\n");
      out.write("検索結果にはデフォルトで画像が表示されます。\n");
      out.write("<HR>\n");
      out.write("<a name=\"barcode_howto\"></A>\n");
      out.write("<H2>バーコードスキャナの利用方法</H2>\n");
      out.write("<H3>接続方法</H3>\n");
      out.write("バーコードスキャナはUSB接続です。USB端子のあるコンピュータで、本システムが\n");
      out.write("参照できる環境にあればどのコンピュータでもご利用になれます。\n");
      out.write("バーコードスキャナはコンピュータにはキーボードとして認識されるので、\n");
      out.write("ドライバのインストールや設定の必要はありません。\n");
      out.write("<H3>手順</H3>\n");
      out.write("<OL>\n");
      out.write("    <LI>バーコードスキャナを接続\n");
      out.write("    <LI>本システムのISBN入力欄にマウスなどでカーソルを合わせる\n");
      out.write("        <BR><font color=\"#888888\">(一括貸出など)</font>\n");
      out.write("    <LI>日本語入力がオフになっていることを確認\n");
      out.write("    <LI>スキャナをバーコードに押し当て、スキャナのボタンを押す\n");
      out.write("        <BR><font color=\"#888888\">(一括貸出などでは連続入力できます)</font>\n");
      out.write("     <p>\n");
      // The relative path climbs out of help/ and resolves to reg/isbn.png.
      out.write("     <img src=\"../reg/isbn.png\"/>\n");
      out.write("</OL>\n");
      out.write("<HR>\n");
      out.write("</table>\n");
      out.write("</body>\n");
      out.write("</html>\n");
    } catch (Throwable t) {
      // A SkipPageException means the page stopped on purpose, so it is neither cleared nor
      // reported.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        // Drops output that is still buffered. Anything beyond the 8192-character buffer was
        // already auto-flushed to the client and cannot be taken back.
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        // Null when getPageContext itself failed; in that case the throwable is swallowed here.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on success and on failure, so the page context is always handed back to the factory;
      // a null context is passed through if creation failed.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
