/*
 * Works out the device's local IPv4 address, a network address built from it, and the Wi-Fi DHCP
 * gateway as dotted text. detectSubnet depends on getLocalIpAddress scanning the network
 * interfaces, while getGateway reads the Wi-Fi manager and converts the packed integer with
 * formatIp. Both public methods return null instead of throwing when the lookup fails.
 */
package com.norvira.printserverlite

import android.content.Context
import android.net.wifi.WifiManager
import java.net.NetworkInterface
import java.util.Collections
import timber.log.Timber

class NetworkScanner {

    /**
     * Holds the address found on the device and the same address with its last octet set to 0.
     */
    data class SubnetInfo(
        val deviceIp: String,
        val networkAddress: String
    )

    /**
     * Detect local subnet automatically
     */
    fun detectSubnet(): SubnetInfo? {
        return try {
            val ip = getLocalIpAddress()
            if (ip != null) {
                val parts = ip.split(".")
                if (parts.size == 4) {
                    val networkAddress = "${parts[0]}.${parts[1]}.${parts[2]}.0"
                    SubnetInfo(deviceIp = ip, networkAddress = networkAddress)
                } else null
            } else null
        } catch (e: Exception) {
            Timber.e(e, "Error detecting subnet")
            null
        }
    }

    /**
     * Get gateway from WifiManager using applicationContext
     */
    fun getGateway(context: Context): String? {
        return try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val gateway = wifiManager.dhcpInfo.gateway
            // A zero gateway is treated as absent, giving null rather than the text 0.0.0.0.
            if (gateway != 0) formatIp(gateway) else null
        } catch (e: Exception) {
            Timber.w("Error getting gateway: ${e.message}")
            null
        }
    }

    /**
     * Get the first non-loopback IPv4 address of the device
     */
    private fun getLocalIpAddress(): String? {
        return try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                val addrs = Collections.list(intf.inetAddresses)
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress) {
                        val sAddr = addr.hostAddress!!
                        // IPv6 text forms contain colons, so any address without one is taken as
                        // IPv4; the first match in interface enumeration order wins.
                        val isIPv4 = sAddr.indexOf(':') < 0
                        if (isIPv4) return sAddr
                    }
                }
            }
            null
        } catch (e: Exception) {
            Timber.e(e, "Error getting local IP")
            null
        }
    }

    private fun formatIp(ip: Int): String {
        // Reads the lowest byte first: 0x0101A8C0 yields 192.168.1.1.
        return "${(ip and 0xFF)}.${(ip shr 8 and 0xFF)}.${(ip shr 16 and 0xFF)}.${(ip shr 24 and 0xFF)}"
    }
}
