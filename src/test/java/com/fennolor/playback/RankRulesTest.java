/*
 * Pins the band edges of MeasureResult's rank functions and UserInfo.getBMIRand. Most edges are
 * checked with a value on each side of them.
 */
package com.fennolor.playback;

import static org.junit.Assert.assertEquals;

import com.fennolor.tools.MeasureResult;
import com.fennolor.user.UserInfo;

import org.junit.Test;

/** The rank rules the record screens colour and count by. */
public class RankRulesTest {

    @Test
    public void glucoseRanksInMmolPerLitre() {
        // 3.9 and 6.1 both rank 0, so the normal band includes both ends. Just below it, 3.8 ranks
        // 5, while 1.0 ranks 3.
        assertEquals(0, MeasureResult.getGLURank(3.9f));   // normal from 3.9
        assertEquals(0, MeasureResult.getGLURank(6.1f));   // up to 6.1
        assertEquals(1, MeasureResult.getGLURank(6.5f));   // raised
        assertEquals(2, MeasureResult.getGLURank(7.0f));   // high
        assertEquals(4, MeasureResult.getGLURank(33.3f));  // too high
        assertEquals(5, MeasureResult.getGLURank(3.8f));   // low
        assertEquals(3, MeasureResult.getGLURank(1.0f));   // too low
    }

    @Test
    public void spo2AndPulseRanks() {
        assertEquals(0, MeasureResult.getSpO2Rank(96));
        assertEquals(1, MeasureResult.getSpO2Rank(95));
        assertEquals(2, MeasureResult.getSpO2Rank(90));
        // 61 is normal; 55 and 45 get the two slow ranks, and 110 and 130 the two fast ones.
        assertEquals(0, MeasureResult.getPRRank(61));
        assertEquals(1, MeasureResult.getPRRank(55));      // slow
        assertEquals(2, MeasureResult.getPRRank(45));      // very slow
        assertEquals(3, MeasureResult.getPRRank(110));     // fast
        assertEquals(4, MeasureResult.getPRRank(130));     // very fast
    }

    @Test
    public void cholesterolRanks() {
        // 2.59 ranks 0 while 2.5 ranks 2, so the lower edge lies between them; 5.2 already ranks
        // 1.
        assertEquals(0, MeasureResult.getCHOLRank(2.59f));
        assertEquals(1, MeasureResult.getCHOLRank(5.2f));
        assertEquals(2, MeasureResult.getCHOLRank(2.5f));
        assertEquals(3, MeasureResult.getCHOLRank(10.4f));
    }

    @Test
    public void uricAcidFromOnePointOneNineIsVeryHighForEveryType() {
        // The first argument differs between the two calls, yet values of 1.19 and above give rank
        // 4 for both.
        assertEquals(4, MeasureResult.getUARank(1, 1.19f));
        assertEquals(4, MeasureResult.getUARank(2, 1.5f));
    }

    @Test
    public void bmiRankOneIsNormal() {
        // Rank 1 covers 18.5 to 24.9; 28.0 is still rank 2, and 28.1 is rank 3.
        assertEquals(0, UserInfo.getBMIRand(18.4f));
        assertEquals(1, UserInfo.getBMIRand(18.5f));
        assertEquals(1, UserInfo.getBMIRand(24.9f));
        assertEquals(2, UserInfo.getBMIRand(28.0f));
        assertEquals(3, UserInfo.getBMIRand(28.1f));
    }
}
