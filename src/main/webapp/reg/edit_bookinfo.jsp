<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"
    import="java.sql.*, javax.naming.InitialContext, javax.sql.DataSource, bibliophilia.IsbnUtil, bibliophilia.HtmlUtil" %>
<%
   request.setCharacterEncoding("UTF-8");
   int book_id = Integer.parseInt(request.getParameter("book_id"));
   InitialContext ic = new InitialContext();
   DataSource ds = (DataSource)ic.lookup("java:comp/env/jdbc/bibliophilia");
   Connection con = ds.getConnection();
   String title = "", isbn = "", manufacturer = "", comment = "";
   try {
     if(request.getParameter("title") != null){
       isbn = request.getParameter("isbn");
       if(request.getParameter("isbn_fix") != null)
         isbn = IsbnUtil.addCheckDigit(isbn);
       PreparedStatement update = con.prepareStatement("update books set title=?, isbn=?, manufacturer=?, comment=? where book_id=?");
       update.setString(1, request.getParameter("title"));
       update.setString(2, isbn);
       update.setString(3, request.getParameter("manufacturer"));
       update.setString(4, request.getParameter("comment"));
       update.setInt(5, book_id);
       update.executeUpdate();
       update.close();
       response.sendRedirect("/bibliophilia/bookinfo.jsp?rent_book=-1&id=" + book_id);
       return;
     }

     PreparedStatement stmt = con.prepareStatement("select title, isbn, manufacturer, comment from books where book_id=?");
     stmt.setInt(1, book_id);
     ResultSet rs = stmt.executeQuery();
     if(rs.next()){
       title = rs.getString(1) == null ? "" : rs.getString(1);
       isbn = rs.getString(2) == null ? "" : rs.getString(2);
       manufacturer = rs.getString(3) == null ? "" : rs.getString(3);
       comment = rs.getString(4) == null ? "" : rs.getString(4);
     }
     rs.close();
     stmt.close();
   } finally {
     con.close();
   }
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
<H2>書籍情報の編集</H2>
<form action="edit_bookinfo.jsp" method="POST">
<input type="hidden" name="book_id" value="<%= book_id %>">
<table>
<tr><th>タイトル<td><input type="text" name="title" size="60" value="<%= HtmlUtil.escape(title) %>">
<tr><th>ISBN<td><input type="text" name="isbn" value="<%= HtmlUtil.escape(isbn) %>">
    <input type="checkbox" name="isbn_fix" checked>ISBNの自動修正
<tr><th>出版社<td><input type="text" name="manufacturer" value="<%= HtmlUtil.escape(manufacturer) %>">
<tr><th>コメント<td><textarea name="comment" cols="60" rows="4"><%= HtmlUtil.escape(comment) %></textarea>
</table>
<input type="submit" value="情報を更新">
</form>
</TD>
</TABLE>
</body>
</html>
