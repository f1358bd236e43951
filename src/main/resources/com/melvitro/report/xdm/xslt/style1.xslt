<?xml version="1.0" encoding="UTF-8"?>
<!-- INDEX.HTM part of one submission set: per document its title, patient,
     MIME type and a link to each of its files (paths below IHE_XDM/). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/">
    <xsl:for-each select="//*[local-name()='ExtrinsicObject']">
      <div>
        <h3><xsl:value-of select="*[local-name()='Name']/*[local-name()='LocalizedString']/@value"/></h3>
        <p>Patient: <xsl:value-of select="*[local-name()='Slot'][@name='sourcePatientInfo']//*[local-name()='Value']"/></p>
        <p>MIME type: <xsl:value-of select="@mimeType"/></p>
        <xsl:for-each select="*[local-name()='Slot'][@name='URI']//*[local-name()='Value']">
          <p><a href="IHE_XDM/{.}"><xsl:value-of select="."/></a></p>
        </xsl:for-each>
      </div>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
