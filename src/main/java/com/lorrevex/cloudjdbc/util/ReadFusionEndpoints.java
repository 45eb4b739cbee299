/*
 * Downloads a REST endpoint index page over HTTPS, chosen by pillar name, and parses its HTML line
 * by line into RestTask entries. Each RestTask holds the RestEndpoint rows, with name, method and
 * path, listed under it. readEndpoints runs a small state machine over the lines it gets from
 * readline. Nothing is read until a line starting with <section>. After that, panel-heading lines
 * give a task name, and the line after a panel-body line gives the description and starts a new
 * task. Lines starting with <dt> add endpoints to the current task. Tasks are keyed by name in
 * first-seen order, and a later task with the same name replaces the earlier value.
 */
package com.lorrevex.cloudjdbc.util;

import com.lorrevex.cloudjdbc.coreutil.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class ReadFusionEndpoints
{

   public class RestEndpoint
   {
      public String name;
      public String method;
      public String path;

      public RestEndpoint(String name, String method, String path)
      {
         this.name = name;
         this.method = method;
         this.path = path;
      }
   }

   public class RestTask
   {
      public String                               name;
      public String                               description;
      /**
       * Keyed by endpoint name, so when two endpoints share a name only the last is kept here.
       * endpointList keeps every endpoint in page order.
       */
      public LinkedHashMap<String, RestEndpoint> endpoints  = new LinkedHashMap();
      public ArrayList<RestEndpoint>             endpointList  = new ArrayList<>();
      
      public RestTask(String name, String description)
      {
         this.name = name;
         this.description = description;
      }
      
      /**
       * Spaces become underscores and a '#' is appended, so "Asset Requests" gives
       * "Asset_Requests#".
       */
      public String getTableName()
      {
         return name.replace(" ", "_")+"#";
      }
   }

   public ReadFusionEndpoints()
   {
   }

   // reads the REST endpoint index page of the given pillar and collects its tasks and endpoints
   public LinkedHashMap<String,RestTask> readEndpoints(String pillar)
   {
      LinkedHashMap<String,RestTask> taskList = new LinkedHashMap();
      String sourceHtml = null;
      // Pillar names are matched ignoring case, and any unknown name falls back to the same page
      // as SERVICES_FSCM.
      if ("SERVICES_FSCM".equalsIgnoreCase(pillar))
      {
         sourceHtml = "https://docs.oracle.com/en/cloud/saas/financials/24a/farfa/rest-endpoints.html";
      }
      else if ("SERVICES_HCM".equalsIgnoreCase(pillar))
      {
         sourceHtml =  "https://docs.oracle.com/en/cloud/saas/human-resources/24a/farws/rest-endpoints.html";
      }
      else if ("SERVICES_SCM".equalsIgnoreCase(pillar))
      {
         sourceHtml = "https://docs.oracle.com/en/cloud/saas/supply-chain-and-manufacturing/24a/fasrp/rest-endpoints.html";
      }
      else if ("SERVICES_CRM".equalsIgnoreCase(pillar))
      {
         sourceHtml = "https://docs.oracle.com/en/cloud/saas/sales/faaps/rest-endpoints.html";
      }
      else if ("SERVICES_P2P".equalsIgnoreCase(pillar))
      {
         sourceHtml =  "https://docs.oracle.com/en/cloud/saas/procurement/24a/fapra/rest-endpoints.html";
      }
      else if ("SERVICES_PPM".equalsIgnoreCase(pillar))
      {
         sourceHtml =  "https://docs.oracle.com/en/cloud/saas/project-management/24a/fapap/rest-endpoints.html";
      }
      else
      {
         sourceHtml =  "https://docs.oracle.com/en/cloud/saas/financials/24a/farfa/rest-endpoints.html";
      }
      
      try
      {
         URL url = new URL(sourceHtml);
         HttpsURLConnection sslconn = (HttpsURLConnection) url.openConnection();
         int responseCode = sslconn.getResponseCode();
         Map<String, List<String>> respHeaders = sslconn.getHeaderFields();
         // Any status below 300 is parsed as the page. Otherwise the error body is printed and an
         // empty map is returned. The body is gunzipped when the first Content-Encoding value is
         // gzip, and cut to 20000 characters when there is no Content-Encoding header.
         if (responseCode < 300)
         {
            InputStream responseIn = sslconn.getInputStream();
            String line = readline(responseIn);
            boolean sectionOn = false;
            boolean nextisDesc = false;
            String name = "";
            String desc = "";
            RestTask curTask = null;
            while (line != null)
            {
               if(sectionOn)
               {
                  // first line is <div class="panel-heading">
                  if(line.startsWith("<div class=\"panel-heading\">"))
                  {
                     // The name is the text between the heading tag and the first </div> on the
                     // line. For example, <div class="panel-heading">Assets</div> gives "Assets".
                     name = line.substring(line.indexOf("div class=\"panel-heading\">") +"div class=\"panel-heading\">".length(),line.indexOf("</div>"));
                  }
                  else if(nextisDesc)
                  {
                     nextisDesc = false;
                     desc = line.replace("<div>","");
                     desc = desc.replace("</div>", "");
                     if(curTask != null)
                     {
                        taskList.put(curTask.name,curTask);
                     }
                     curTask = new RestTask(name,desc);
                  }
                  else if(line.startsWith("<div class=\"panel-body\">"))
                  {
                     nextisDesc = true;
                  }
                  else if(line.startsWith("<dt>"))
                  {
                     //<dt><a class="url" href="findAssetsRequestIProcFwkFADeployment__post_individual.html">Create an asset</a></dt>
                     //<dd>Method: <code class="tt">POST</code> Path: <code class="tt">/api/iproc-assets/11.13.18.05/assetsRequests</code></dd>                     
                     
                     int loc1 = line.indexOf("html\">")+6;
                     line = line.substring(loc1);
                     String lineName = line.substring(0,line.indexOf("</a>"));
                     loc1 = line.indexOf("Method:");
                     int loc2 = line.indexOf("Path:");
                     String method = line.substring(loc1,loc2);
                     method = method.substring(method.indexOf(">")+1);
                     method = method.substring(0,method.indexOf("<")).toUpperCase();
                     String path = line.substring(loc2);
                     path = path.substring(path.indexOf("/")+1);
                     path = path.substring(0,path.indexOf("</code>"));

                     RestEndpoint newendpoint = new RestEndpoint(lineName.trim(), method.trim(), path.trim());
                     curTask.endpointList.add(newendpoint);
                     curTask.endpoints.put(newendpoint.name,newendpoint);
                  }
                  else if(line.startsWith("</dl>"))
                  {
                     // Clears the pending name and description. The current task stays open until
                     // the next description line or the end of the stream.
                     name = "";
                     desc = "";
                     nextisDesc = false;
                  }
               }
               else
               {
                  // Only these section tests ignore leading spaces; the other tag tests need the
                  // tag at the very start of the line. A </section> before any <section> ends
                  // reading.
                  if(line.trim().startsWith("<section>"))
                  {
                     sectionOn = true;
                  }
                  else if (line.trim().startsWith("</section>"))
                  {
                     break;
                  }
               }
               line = readline(responseIn);
            }
            // The last task has no later description line to store it, so it is stored after the
            // loop.
            if(curTask != null)
            {
               taskList.put(curTask.name,curTask);
            }
            responseIn.close();
           
         }
         else
         {
            if (respHeaders.containsKey("Content-Encoding"))
            {
               if ("gzip".equalsIgnoreCase(respHeaders.get("Content-Encoding").get(0)))
               {
                  InputStream l_responseIn = sslconn.getErrorStream();
                  GZIPInputStream gzipInput = new GZIPInputStream(l_responseIn);
                  String l_response = IOUtils.getStringFromInputStream(gzipInput);
                  System.out.println(l_response);
               }
            }
            else
            {
               InputStream l_responseIn = sslconn.getErrorStream();
               String l_response = IOUtils.getStringFromInputStream(l_responseIn);
               System.out.println(l_response.substring(0,Math.min(20000, l_response.length())));
            }
         }
      }
      catch (MalformedURLException e)
      {
         throw new RuntimeException(e);
      }
      catch (IOException e)
      {
         throw new RuntimeException(e);
      }
      return taskList;
   }

   /**
    * Reads one byte at a time up to LF, which is dropped, and skips form feeds (12). Each byte is
    * decoded alone as US-ASCII, so a CR stays in the line and a byte above 127 becomes a
    * replacement character. Returns null only when the stream is already at its end; a last line
    * without LF is still returned.
    */
   private String readline(InputStream inputStream) throws IOException
   {
      int cc = inputStream.read();
      if (cc < 0) return null;
      String buffer = "";
      while (cc >= 0 && cc != 10)
      {
         if (cc != 12)
         {
            byte[] ns =
            {
                  (byte) cc
            };
            buffer = buffer + new String(ns, StandardCharsets.US_ASCII);
         }
         cc = inputStream.read();
      }
      return buffer;
   }

   /**
    * Prints each task of the SERVICES_FSCM page, with its endpoints indented beneath it.
    */
   public static void main(String[] args)
   {
      ReadFusionEndpoints rep = new ReadFusionEndpoints();
      LinkedHashMap<String,RestTask> taskList = rep.readEndpoints("SERVICES_FSCM");
      
      // ok we have list get the endpoints
      for(String ss : taskList.keySet())
      {
         RestTask rt = taskList.get(ss);
         System.out.println(rt.name+"  "+rt.description);
         for(RestEndpoint rstEP : rt.endpointList)
         {
            System.out.println("      "+rstEP.name+"  "+rstEP.method+"  "+rstEP.path);
         }
      }
      
   }
}
