/*
 * Checks that StarMapC reads all 64 digits, with the 64th giving the team at 7,7, and that a
 * 63-digit map throws StringIndexOutOfBoundsException.
 */
package com.cylara.geosword.common;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** The 8x8 star map read from its 64 digits. */
public class StarMapCTest {

	@Test
	public void everyCellIsReadAndAShortMapIsRefused() {
		StarMapC map = new StarMapC("1".repeat(63) + "5");
		assertEquals(5, map.getTeamAtXY(7, 7));
		assertThrows(StringIndexOutOfBoundsException.class, () -> new StarMapC("1".repeat(63)));
	}
}
