/*
 * Typed getters and setters over ImpactProperties for a set of modules. Each per-module key is its
 * base name with the module index appended, such as "moduleIp0". The module count defaults to 0,
 * the UDP port to 15560 and both addresses to null when unset.
 */
package fr.m2m.hal.platform;

import fr.m2m.resources.ImpactProperties;

public class PantherConnectionProperties extends ImpactProperties
   {

      private static final String MODULE_COUNT = "moduleCount";
      private static final String MODULE_IP_ADDRESS_KEY = "moduleIp";
      private static final String MODULE_UDP_PORT_KEY = "moduleUdpPort";
      private static final String LOCAL_IP_ADDRESS_KEY = "localIp";

      public int getModuleCount()
         {
            return getIntegerProperty(MODULE_COUNT, 0);
         }

      public void setModuleCount(int moduleCount)
         {
            setIntegerProperty(MODULE_COUNT, moduleCount);
         }

      public String getModuleIp(int moduleIndex)
         {
            // Returns null when no address is stored for this index.
            return getProperty(MODULE_IP_ADDRESS_KEY + moduleIndex, null);
         }

      public void setModuleIp(int moduleIndex, String systemIp)
         {
            setProperty(MODULE_IP_ADDRESS_KEY + moduleIndex, systemIp);
         }

      public int getModuleUdpPort(int moduleIndex)
         {
            // Falls back to 15560 for any index without a stored port.
            return getIntegerProperty(MODULE_UDP_PORT_KEY + moduleIndex, 15560);
         }

      public void setModuleUdpPort(int moduleIndex, int systemUdpPort)
         {
            setIntegerProperty(MODULE_UDP_PORT_KEY + moduleIndex, systemUdpPort);
         }

      public String getLocalIp(int moduleIndex)
         {
            // The local address is stored per module, so each module can be reached through its
            // own local interface.
            return getProperty(LOCAL_IP_ADDRESS_KEY + moduleIndex, null);
         }

      public void setLocalIp(int moduleIndex, String localIp)
         {
            setProperty(LOCAL_IP_ADDRESS_KEY + moduleIndex, localIp);
         }

   }
