package com.lorrevex.cloudjdbc.util;

/**
 * What one connection needs to reach its Fusion host: address, credentials, the database type that
 * picks the processor ("saas" or "orabi"), the tier limit and the optional certificate login.
 */
public class ConnectionBean
{
   private String  host;
   private String  port;
   private String  user;
   private String  pass;
   /**
    * "orabi" in any case selects ProcessorOracleBI; any other value, null included, selects
    * ProcessorOracleSaaS.
    */
   private String  dbType;
   /**
    * Passed to the processors as their isRestricted flag.
    */
   private boolean limited;
   private String  database;
   private String  pubCert;
   private String  privCert;
   private String  fingerprint;
   private String  certUUID;
   private boolean headless = false;

   /**
    * All fields stay null or false here. Only host, the certificate fields and headless have
    * setters, so port, user, pass, dbType and database can only come from the other constructor.
    */
   public ConnectionBean()
   {
   }

   public ConnectionBean(String host, String port, String user, String pass, String dbType, boolean limited, String database)
   {
      this.host = host;
      this.port = port;
      this.user = user;
      this.pass = pass;
      this.dbType = dbType;
      this.limited = limited;
      this.database = database;
   }

   public String getHost()
   {
      return host;
   }

   public void setHost(String host)
   {
      this.host = host;
   }

   public String getPort()
   {
      return port;
   }

   public String getUser()
   {
      return user;
   }

   public String getPass()
   {
      return pass;
   }

   public String getDbType()
   {
      return dbType;
   }

   public boolean isLimited()
   {
      return limited;
   }

   public String getDatabase()
   {
      return database;
   }

   public String getPubCert()
   {
      return pubCert;
   }

   public void setPubCert(String pubCert)
   {
      this.pubCert = pubCert;
   }

   public String getPrivCert()
   {
      return privCert;
   }

   public void setPrivCert(String privCert)
   {
      this.privCert = privCert;
   }

   public String getFingerprint()
   {
      return fingerprint;
   }

   public void setFingerprint(String fingerprint)
   {
      this.fingerprint = fingerprint;
   }

   public String getCertUUID()
   {
      return certUUID;
   }

   public void setCertUUID(String certUUID)
   {
      this.certUUID = certUUID;
   }

   public boolean isHeadless()
   {
      return headless;
   }

   public void setHeadless(boolean headless)
   {
      this.headless = headless;
   }

   // the password and certificates stay out of the text, which goes to the log
   @Override
   public String toString()
   {
      // privCert and fingerprint are left out too; only whether pubCert is set is shown.
      return "ConnectionBean [host=" + host + ", port=" + port + ", user=" + user + ", database=" + database
            + ", dbType=" + dbType + ", limited=" + limited + ", certificate=" + (pubCert != null) + ", headless=" + headless + "]";
   }
}
