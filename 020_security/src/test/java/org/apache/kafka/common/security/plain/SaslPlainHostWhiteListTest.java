/*
 * Checks host matching in SaslPlainHostWhiteList: a host named in the comma-separated string
 * matches, while an unlisted host or null does not, and a space after a comma still lets the next
 * host match.
 */
package org.apache.kafka.common.security.plain;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class SaslPlainHostWhiteListTest {

    @Test
    public void answersForListedAndUnlistedHosts() {
        // The list is loaded and queried through static methods, so each test loads the string it
        // asserts against.
        SaslPlainHostWhiteList.loadWhiteListFromHostsStr("host-a.example,host-c.example");

        assertTrue(SaslPlainHostWhiteList.isHostInWhiteList("host-a.example"));
        assertTrue(SaslPlainHostWhiteList.isHostInWhiteList("host-c.example"));
        assertFalse(SaslPlainHostWhiteList.isHostInWhiteList("host-b.example"));
        assertFalse(SaslPlainHostWhiteList.isHostInWhiteList(null));
    }

    @Test
    public void acceptsHostsListedWithSpacesAfterCommas() {
        SaslPlainHostWhiteList.loadWhiteListFromHostsStr("host-d.example, host-e.example");

        assertTrue(SaslPlainHostWhiteList.isHostInWhiteList("host-e.example"));
    }
}
