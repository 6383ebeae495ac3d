/*
 * Checks Bolt's static shuffle on hand-made regions: it rotates each array's ready prefix and
 * clears both ready counts.
 */
package com.bralenia.wallpapers.plasmaDisk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BoltTest {
	@Test
	public void shuffleRotatesTheReadyRegionsAndClearsTheCounts() {
		Bolt bolt = new Bolt(0, 0);
		for (int i = 0; i < 8; i++) {
			Bolt.regions1[i] = bolt.new Element(i + 1, i < 3);
			Bolt.regions2[i] = bolt.new Element(i + 1, i == 0);
		}
		Bolt.firstReadyCount = 3;
		Bolt.secondReadyCount = 1;
		Bolt.shuffle();
		// The three ready values 1, 2, 3 rotate right by one to 3, 1, 2; regions2's single ready
		// element rotates onto itself.
		int[] expected = { 3, 1, 2, 4, 5, 6, 7, 8 };
		for (int i = 0; i < 8; i++) {
			assertEquals(expected[i], Bolt.regions1[i].value);
			assertEquals(i + 1, Bolt.regions2[i].value);
		}
		assertEquals(0, Bolt.firstReadyCount);
		assertEquals(0, Bolt.secondReadyCount);
	}
}
