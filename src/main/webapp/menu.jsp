<%@ page pageEncoding="UTF-8" %>
<TD valign="top" class="menu">
<a href="/bibliophilia/">トップページ</a><BR>
<a href="/bibliophilia/reg_user.jsp">利用者情報/利用登録</a><BR>
<a href="/bibliophilia/help/index.jsp">使用方法</a>
</TD>
