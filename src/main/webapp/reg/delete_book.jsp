<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"
    import="java.sql.*, javax.naming.InitialContext, javax.sql.DataSource" %>
<%
   int book_id = Integer.parseInt(request.getParameter("bookid"));
   InitialContext ic = new InitialContext();
   DataSource ds = (DataSource)ic.lookup("java:comp/env/jdbc/bibliophilia");
   Connection con = ds.getConnection();
   try {
     PreparedStatement stmt = con.prepareStatement("delete from author where book_id=?");
     stmt.setInt(1, book_id);
     stmt.executeUpdate();
     stmt.close();
     stmt = con.prepareStatement("delete from books where book_id=?");
     stmt.setInt(1, book_id);
     stmt.executeUpdate();
     stmt.close();
   } finally {
     con.close();
   }
   response.sendRedirect("/bibliophilia/");
%>
