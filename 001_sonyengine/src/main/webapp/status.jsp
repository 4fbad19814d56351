<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>sonyengine status</title></head>
<body>
<h1>sonyengine status</h1>
<table>
<tr><th>Version</th><td>${it.version}</td></tr>
<tr><th>Database path</th><td>${it.dbpath}</td></tr>
<tr><th>Untrained limit</th><td>${it.untrained_limit}</td></tr>
<tr><th>Untrained tags</th><td>${it.untrained_count}</td></tr>
<tr><th>Segments in the engine</th><td>${it.segments_nb}</td></tr>
<tr><th>Segments in the database</th><td>${it.segments_db_nb}</td></tr>
<tr><th>Tags in the database</th><td>${it.tags_nb}</td></tr>
</table>
<p><a href=".">Home</a></p>
</body>
</html>
