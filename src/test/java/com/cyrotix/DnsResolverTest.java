/*
 * Checks the app's DNS resolver: a null host name throws UnknownHostException, the portal's own
 * name yields its fixed address, and other names go to the system lookup, which here reads the
 * test JVM's hosts file.
 */
package com.cyrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.cyrotix.service.DnsResolver;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.Test;

public class DnsResolverTest {

    @Test
    public void resolvesThePortalToItsFixedAddressAndOtherNamesThroughTheSystem() throws Exception {
        DnsResolver resolver = new DnsResolver();
        assertThrows(UnknownHostException.class, () -> resolver.lookup(null));
        assertEquals("203.0.113.10", resolver.lookup("portal.example").get(0).getHostAddress());
        // www.portal.example comes from the test JVM's hosts file (stubs/hosts).
        assertEquals(InetAddress.getByName("127.0.0.1"), resolver.lookup("www.portal.example").get(0));
    }
}
