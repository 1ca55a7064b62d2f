/*
 * Every call here is static, so the rule lists persist between calls: entries added in one step
 * are matched in later ones until clear or clearAll removes them.
 */
package com.calnero.play.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sniff rules: suffixes, glued addresses, host entries, the lists and valid. */
@RunWith(RobolectricTestRunner.class)
public class AdBlockingUtilTest {

    @Test
    public void suffixRulesCountAndSplitGluedAddresses() {
        AdBlockingUtil.addSuffixUrl(".m3u8");
        assertEquals(AdBlockingUtil.CONTAINS_A, AdBlockingUtil.discernSuffixUrl("http://h/v.m3u8"));
        // The suffix appears only once, but a second address is glued behind the first, and that
        // counts as multiple.
        assertEquals(AdBlockingUtil.CONTAINS_MULTIPLE, AdBlockingUtil.discernSuffixUrl("http://h/p?u=https://c/v.m3u8"));
        assertEquals(AdBlockingUtil.CONTAINS_ZERO, AdBlockingUtil.discernSuffixUrl("http://h/v.mp4"));
        // The inner glued address is returned, from its own scheme to the end; an address with no
        // suffix match gives null.
        assertEquals("https://c/v.m3u8", AdBlockingUtil.getUniqueUrl("http://h/p.json?u=https://c/v.m3u8"));
        assertNull(AdBlockingUtil.getUniqueUrl("http://h/v.mp4"));
    }

    @Test
    public void hostEntriesMatchTheHostAndOtherEntriesStayOutOfIt() {
        AdBlockingUtil.addRequestUrl("ads.example");
        AdBlockingUtil.addRequestUrl(".ico");
        AdBlockingUtil.addJumpUrl("jq.example/?_wv");
        assertTrue(AdBlockingUtil.isRequestUrl("http://ads.example/a"));
        // A host entry matches the host itself and any subdomain of it, but not a host that merely
        // ends with the entry's text.
        assertTrue(AdBlockingUtil.isRequestUrl("https://cdn.ads.example"));
        assertFalse(AdBlockingUtil.isRequestUrl("http://myads.example/a"));
        assertTrue(AdBlockingUtil.isJumpUrl("https://jq.example/?_wv=1"));
        // The non-host entry .ico occurs inside this host yet does not match, because such entries
        // are kept out of the host part.
        assertFalse(AdBlockingUtil.isRequestUrl("http://www.icourse.example/v"));
        assertTrue(AdBlockingUtil.isRequestUrl("http://h/?from=ads.example"));
        assertTrue(AdBlockingUtil.isRequestUrl("ads.example"));
    }

    @Test
    public void clearKeepsTheDefaultListsAndClearAllEmptiesThem() {
        AdBlockingUtil.addSuffixUrl(".m3u8");
        AdBlockingUtil.addRequestUrl(".png");
        AdBlockingUtil.addJumpUrl(".apk");
        // clear drops the suffix added above but leaves the .png request entry and the .apk jump
        // entry matching; clearAll empties those lists too.
        AdBlockingUtil.clear();
        assertFalse(AdBlockingUtil.containsSuffixUrl("http://h/v.m3u8"));
        assertTrue(AdBlockingUtil.isRequestUrl("http://h/a.png"));
        assertTrue(AdBlockingUtil.isJumpUrl("http://h/a.apk"));
        AdBlockingUtil.clearAll();
        assertFalse(AdBlockingUtil.isRequestUrl("http://h/a.png"));
        assertFalse(AdBlockingUtil.isJumpUrl("http://h/a.apk"));
    }

    @Test
    public void validSkipsAddressesWithAFileSuffix() {
        // Dots in the host do not count as a file suffix; .html passes while .js does not.
        assertTrue(AdBlockingUtil.valid("http://h.example.com/play/1"));
        assertTrue(AdBlockingUtil.valid("http://h/a.html"));
        assertFalse(AdBlockingUtil.valid("http://h/a.js"));
    }
}
