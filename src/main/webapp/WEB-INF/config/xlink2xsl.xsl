<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns an XLink document into the stylesheet that normalizes its joined
  result. The generated stylesheet's prefix xslt is bound to the placeholder
  namespace "temp", which NormalizeResult swaps for the XSL namespace.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <xslt:stylesheet version="1.0" xmlns:xslt="temp" xmlns:xalan="http://xml.apache.org/xalan">
      <xslt:output method="xml" encoding="ISO-8859-1" indent="yes" xalan:indent-amount="2"/>
      <xslt:strip-space elements="*"/>
      <xslt:template match="/">
        <xslt:copy-of select="{/*/@groupname}"/>
      </xslt:template>
    </xslt:stylesheet>
  </xsl:template>
</xsl:stylesheet>
