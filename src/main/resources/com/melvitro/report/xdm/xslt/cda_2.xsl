<?xml version="1.0" encoding="UTF-8"?>
<!-- A CDA document (R2 or R1) as plain HTML: title, patient, each section's title and text. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/">
    <xsl:variable name="title" select="/*/*[local-name()='title']"/>
    <html>
      <head><title><xsl:value-of select="$title"/></title></head>
      <body>
        <h1><xsl:value-of select="$title"/></h1>
        <p>Patient:
          <xsl:for-each select="//*[local-name()='patient' or local-name()='person']/*[local-name()='name' or local-name()='nm']/*">
            <xsl:value-of select="concat(., ' ')"/>
          </xsl:for-each>
        </p>
        <xsl:for-each select="//*[local-name()='section']">
          <h2><xsl:value-of select="*[local-name()='title' or local-name()='caption']"/></h2>
          <div><xsl:value-of select="*[local-name()='text' or local-name()='paragraph']"/></div>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
