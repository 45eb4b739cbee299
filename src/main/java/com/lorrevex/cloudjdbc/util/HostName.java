package com.lorrevex.cloudjdbc.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostName
{
   // the name of this machine
   public static String getHostName() throws UnknownHostException
   {
      // Throws UnknownHostException when the local name cannot be resolved to an address.
      return InetAddress.getLocalHost().getHostName();
   }
}
