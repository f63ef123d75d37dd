<html>
<head><title>XLink servlet</title></head>
<body>
<h1>XLink servlet</h1>

<h2>Load the test data</h2>
<form method="post" action="LoadServlet">
  Database URI: <input type="text" name="dburi" size="60" value="http://localhost:8090/tamino/db">
  <input type="submit" value="Load">
</form>

<h2>Join an XLink document by location</h2>
<form method="post" action="XLinkServlet">
  XLink document: <input type="text" name="xlinkdoc" size="60" value="/xlink/customers.xml">
  <input type="submit" value="Join">
</form>

<h2>Join an XLink document sent along</h2>
<form method="post" action="XLinkServlet">
  <textarea name="xlinksrc" rows="15" cols="80"></textarea><br>
  <input type="submit" value="Join">
</form>
</body>
</html>
