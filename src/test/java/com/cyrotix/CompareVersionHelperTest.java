/*
 * Checks that versions compare part by part as numbers, that missing trailing parts count as zero,
 * and that 1.10.0 is newer than 1.9.2, which plain string order would get wrong.
 */
package com.cyrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyrotix.helper.CompareVersionHelper;

import org.junit.Test;

public class CompareVersionHelperTest {

    private static int compare(String version, String other) {
        return new CompareVersionHelper(version).compareTo(new CompareVersionHelper(other));
    }

    @Test
    public void comparesNumberByNumber() {
        assertTrue(compare("1.3.1", "1.3.0") > 0);
        assertEquals(0, compare("1.3", "1.3.0"));
        assertTrue(compare("1.2.9", "1.3") < 0);
        assertTrue(compare("1.10.0", "1.9.2") > 0);
    }
}
