/*
 * Checks RoomLink.extractCode: eight code letters, from a link or from free text, come back in
 * upper case as XXXX-XXXX, while a digit, a longer run or null gives null.
 */
package com.velvoria.game;

import static org.junit.Assert.*;

import org.junit.Test;

public class RoomLinkTest
{
    @Test
    public void extractsCodesFromLinksAndText()
    {
        assertEquals("ABCD-EFGH", RoomLink.extractCode("FLATOUT2RE://join/abcd-efgh"));
        assertEquals("ABCD-EFGH", RoomLink.extractCode("join me: abcd efgh!"));
        assertEquals("ABCD-EFGH", RoomLink.extractCode("abcdefgh"));
        // 0, 1, I, L and O are not used, nor are longer runs
        assertNull(RoomLink.extractCode("ABCD-EFG1"));
        assertNull(RoomLink.extractCode("XABCD-EFGH"));
        assertNull(RoomLink.extractCode(null));
    }
}
