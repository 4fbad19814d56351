<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>sonyengine</title></head>
<body>
<h1>sonyengine</h1>
<p>Keeps movie segments and their tags for the thd engine.</p>
<p><a href="status">Status</a></p>
</body>
</html>
