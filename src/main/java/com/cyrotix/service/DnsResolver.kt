/*
 * Resolves host names for OkHttp, answering the one name in MONDI with a fixed address and passing
 * every other name to the system resolver.
 */
package com.cyrotix.service

import java.net.InetAddress
import java.net.UnknownHostException

import okhttp3.Dns

class DnsResolver : Dns {
    private val MONDI = "portal.example"

    override fun lookup(hostname: String?): List<InetAddress> {
        if (hostname == null) {
            throw UnknownHostException("hostname == null")
        } else {
            // This host is always resolved to a fixed address
            if(hostname == MONDI){
                return listOf(InetAddress.getByName("203.0.113.10"))
            }
            try {
                return InetAddress.getAllByName(hostname).asList()
            } catch (e: NullPointerException) {
                val unknownHostException = UnknownHostException("Broken system behaviour for dns lookup of $hostname")
                unknownHostException.initCause(e)
                throw unknownHostException
            }

        }
    }
}
