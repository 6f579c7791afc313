<%@ page pageEncoding="UTF-8" %>
<title>Bibliophilia - 中村研書籍管理システム</title>
