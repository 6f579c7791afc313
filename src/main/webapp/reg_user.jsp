<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"
    import="java.sql.*, javax.naming.InitialContext, javax.sql.DataSource, bibliophilia.HtmlUtil" %>
<%
   request.setCharacterEncoding("UTF-8");
   InitialContext ic = new InitialContext();
   DataSource ds = (DataSource)ic.lookup("java:comp/env/jdbc/bibliophilia");
   Connection con = ds.getConnection();
   try {
     String message = null;

     if(request.getParameter("return_book") != null){
       PreparedStatement update = con.prepareStatement("update books set user_id=null, rent_date=null where book_id=?");
       update.setInt(1, Integer.parseInt(request.getParameter("return_book")));
       update.executeUpdate();
       update.close();
     }else if(request.getParameter("name") != null){
       String name = request.getParameter("name").trim();
       String mail = request.getParameter("mail") == null ? "" : request.getParameter("mail").trim();
       if(name.length() == 0){
         message = "名前を入力してください。";
       }else{
         PreparedStatement insert = con.prepareStatement("insert into user_info(name, mail) values(?, ?)");
         insert.setString(1, name);
         insert.setString(2, mail.length() == 0 ? null : mail);
         insert.executeUpdate();
         insert.close();
         message = HtmlUtil.escape(name) + "さんを登録しました。";
       }
     }
%>
<html>
<head>
<jsp:include page="htitle.jsp"/>
<link rel="stylesheet" href="style/common.css" TYPE="text/css">
</head>
<body>
<jsp:include page="title.jsp"/>
<TABLE>
<jsp:include page="menu.jsp"/>
<TD valign="top">
<H2>利用者情報</H2>
<% if(message != null) out.println("<p><font color='red'>" + message + "</font>"); %>
<H3>利用者登録</H3>
<form action="reg_user.jsp" method="POST">
名前 <input type="text" name="name">
メール <input type="text" name="mail">
<input type="submit" value="登録">
</form>
<H3>貸出中の書籍</H3>
<table>
<%
     PreparedStatement stmt = con.prepareStatement("select u.user_id, u.name, u.mail, b.book_id, b.title, b.rent_date"
         + " from user_info u left join books b on b.user_id=u.user_id order by u.user_id, b.rent_date");
     ResultSet rs = stmt.executeQuery();
     int last_user = -1;
     while(rs.next()){
       if(rs.getInt(1) != last_user){
         last_user = rs.getInt(1);
         out.println("<tr><th colspan='3' align='left'>" + HtmlUtil.escape(rs.getString(2))
             + (rs.getString(3) == null ? "" : " (" + HtmlUtil.escape(rs.getString(3)) + ")"));
       }
       if(rs.getString(4) != null){
         out.println("<tr><td><a href='/bibliophilia/bookinfo.jsp?rent_book=-1&id=" + rs.getInt(4) + "'>"
             + HtmlUtil.escape(rs.getString(5)) + "</a><td>" + rs.getDate(6) + "貸出"
             + "<td><form action='reg_user.jsp' method='POST'>"
             + "<input type='hidden' name='return_book' value='" + rs.getInt(4) + "'>"
             + "<input type='submit' value='返却'></form>");
       }
     }
     rs.close();
     stmt.close();
   } finally {
     con.close();
   }
%>
</table>
</TD>
</TABLE>
</body>
</html>
