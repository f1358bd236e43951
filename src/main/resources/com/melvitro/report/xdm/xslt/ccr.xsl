<?xml version="1.0" encoding="UTF-8"?>
<!-- A CCR document as plain HTML: title, patient, each section of the body with the text of its entries. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/">
    <xsl:variable name="patient" select="/*/*[local-name()='Patient']/*[local-name()='ActorID']"/>
    <html>
      <head><title>Continuity of Care Record</title></head>
      <body>
        <h1>Continuity of Care Record</h1>
        <p>Patient:
          <xsl:for-each select="//*[local-name()='Actor'][*[local-name()='ActorObjectID'] = $patient]//*[local-name()='CurrentName']/*">
            <xsl:value-of select="concat(., ' ')"/>
          </xsl:for-each>
        </p>
        <xsl:for-each select="/*/*[local-name()='Body']/*">
          <h2><xsl:value-of select="local-name()"/></h2>
          <xsl:for-each select="*">
            <div><xsl:value-of select=".//*[local-name()='Description']/*[local-name()='Text']"/></div>
          </xsl:for-each>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
