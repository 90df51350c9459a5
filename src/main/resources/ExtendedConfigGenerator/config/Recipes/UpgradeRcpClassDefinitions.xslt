<?xml version="1.0" encoding="UTF-8"?>
<!-- Upgrades a recipe class file: copies it and adds to each class header row the header fields of the model
     (the parameter modelFile, RcpClassDefinitionsModel.xml) that it lacks. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:rc="http://www.recipeclass.recipes.extendedconfig.plugins.unicos.cern.ch.research">
  <xsl:output method="xml" indent="yes" standalone="yes"/>
  <xsl:strip-space elements="*"/>
  <xsl:param name="modelFile"/>
  <xsl:variable name="modelHeader" select="document($modelFile)/rc:rcpClasses/rc:rcpClass[1]"/>

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="rc:rcpClass[rc:className]">
    <xsl:variable name="header" select="."/>
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
      <xsl:for-each select="$modelHeader/*">
        <xsl:variable name="field" select="local-name()"/>
        <xsl:if test="not($header/*[local-name() = $field])">
          <xsl:copy-of select="."/>
        </xsl:if>
      </xsl:for-each>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
