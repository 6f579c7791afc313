<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"
    import="java.sql.*, java.util.List, javax.naming.InitialContext, javax.sql.DataSource, bibliophilia.BookInfo, bibliophilia.HtmlUtil" %>
<%
   request.setCharacterEncoding("UTF-8");
   int book_id = Integer.parseInt(request.getParameter("bookid"));

   if(request.getParameter("isbn") != null){
     InitialContext ic = new InitialContext();
     DataSource ds = (DataSource)ic.lookup("java:comp/env/jdbc/bibliophilia");
     Connection con = ds.getConnection();
     try {
       PreparedStatement update = con.prepareStatement("update books set isbn=? where book_id=?");
       update.setString(1, request.getParameter("isbn"));
       update.setInt(2, book_id);
       update.executeUpdate();
       update.close();
     } finally {
       con.close();
     }
     response.sendRedirect("/bibliophilia/bookinfo.jsp?rent_book=-1&id=" + book_id);
     return;
   }
   String keywords = request.getParameter("keywords");
%>
<html>
<head>
<jsp:include page="../htitle.jsp"/>
<link rel="stylesheet" href="../style/common.css" TYPE="text/css">
</head>
<body>
<jsp:include page="../title.jsp"/>
<TABLE>
<jsp:include page="../menu.jsp"/>
<TD valign="top">
<H2>ISBNの選択</H2>
「<%= HtmlUtil.escape(keywords) %>」に該当する書籍です。この本のISBNを選択してください。
<table>
<%
   List<BookInfo> items = BookInfo.searchByKeywords(keywords);
   for(int i = 0; i < items.size(); i++){
     BookInfo item = items.get(i);
     String[] images = item.getImage();
     out.println("<tr><td>" + (images[0] == null ? "[No Image]" : "<img src='" + images[0] + "'>")
         + "<td>" + item.getTitle() + "<br>" + item.getManufacturer() + "<br>ISBN: " + item.getISBN()
         + "<td><form action='reg_name.jsp' method='POST'>"
         + "<input type='hidden' name='bookid' value='" + book_id + "'>"
         + "<input type='hidden' name='isbn' value='" + item.getISBN() + "'>"
         + "<input type='submit' value='選択'></form>");
   }
   if(items.isEmpty())
     out.println("<tr><td>該当する書籍は見つかりませんでした。");
%>
</table>
</TD>
</TABLE>
</body>
</html>
