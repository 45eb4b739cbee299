/*
 * Holds one catalog item read from a Configuration node, copying nine string fields from child
 * elements of the same names; recordType comes from "type". When the type is "Folder" in any
 * letter case and recurse is true, the constructor asks the SaasCatalog for the entries under this
 * entry's absolute path, passing recurse along. That call is how a folder's contents get built.
 */
package com.lorrevex.cloudjdbc.oracle;

import com.lorrevex.cloudjdbc.xml.Configuration;

import java.util.ArrayList;

public class SaasCatalogEntry
{
   /**
    * Stays null, not empty, for entries that are not expanded, so callers of getChildren must
    * handle null.
    */
   private ArrayList<SaasCatalogEntry> m_children=null;
   private String                      absolutePath;
   private String                      creationDate;
   private String                      displayName;
   private String                      fileName;
   private String                      lastModified;
   private String                      lastModifier;
   private String                      owner;
   private String                      parentAbsolutePath;
   private String                      recordType;

   /**
    * Leaves every field null, for the setters to fill.
    */
   public SaasCatalogEntry()
   {
   }

   public SaasCatalogEntry(Configuration a_conf, boolean recurse, SaasCatalog catalog)
   {
      setAbsolutePath(a_conf.getChild("absolutePath").getValue());
      setCreationDate(a_conf.getChild("creationDate").getValue());
      setDisplayName(a_conf.getChild("displayName").getValue());
      setFileName(a_conf.getChild("fileName").getValue());
      setLastModified(a_conf.getChild("lastModified").getValue());
      setLastModifier(a_conf.getChild("lastModifier").getValue());
      setOwner(a_conf.getChild("owner").getValue());
      setParentAbsolutePath(a_conf.getChild("parentAbsolutePath").getValue());
      setRecordType(a_conf.getChild("type").getValue());

      // equalsIgnoreCase is called on recordType, so the "type" element's value must not be null.
      // Folders built with recurse false keep m_children null.
      if(getRecordType().equalsIgnoreCase("Folder") && recurse)
      {
         m_children = catalog.getCatalog(getAbsolutePath(),recurse);
      }
   }

   public ArrayList<SaasCatalogEntry> getChildren()
   {
      return m_children;
   }

   public String getAbsolutePath()
   {
      return absolutePath;
   }

   public void setAbsolutePath(String absolutePath)
   {
      this.absolutePath = absolutePath;
   }

   public String getCreationDate()
   {
      return creationDate;
   }

   public void setCreationDate(String creationDate)
   {
      this.creationDate = creationDate;
   }

   public String getDisplayName()
   {
      return displayName;
   }

   public void setDisplayName(String displayName)
   {
      this.displayName = displayName;
   }

   public String getFileName()
   {
      return fileName;
   }

   public void setFileName(String fileName)
   {
      this.fileName = fileName;
   }

   public String getLastModified()
   {
      return lastModified;
   }

   public void setLastModified(String lastModified)
   {
      this.lastModified = lastModified;
   }

   public String getLastModifier()
   {
      return lastModifier;
   }

   public void setLastModifier(String lastModifier)
   {
      this.lastModifier = lastModifier;
   }

   public String getOwner()
   {
      return owner;
   }

   public void setOwner(String owner)
   {
      this.owner = owner;
   }

   public String getParentAbsolutePath()
   {
      return parentAbsolutePath;
   }

   public void setParentAbsolutePath(String parentAbsolutePath)
   {
      this.parentAbsolutePath = parentAbsolutePath;
   }

   public String getRecordType()
   {
      return recordType;
   }

   public void setRecordType(String recordType)
   {
      this.recordType = recordType;
   }

}
