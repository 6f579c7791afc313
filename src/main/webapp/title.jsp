<%@ page pageEncoding="UTF-8" %>
<div class="title"><a href="/bibliophilia/">Bibliophilia</a> - 中村研書籍管理システム</div>
