/*
 * Feeds BeatDetector.addSample a float and a short value per call and checks its isLow and isT
 * flags after short runs. The cases contrast floats of 0.1, 0.5 and 1.0, and alternating values
 * with large or small swings.
 */
package test.com;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BeatDetectorTest {

    @Test
    public void lowAlternatingRunRaisesLowAndT() {
        BeatDetector detector = new BeatDetector();
        for (int i = 0; i < 8; i++) {
            // Eight samples at 0.5, alternating 700 and 300, must set both flags.
            detector.addSample(0.5f, (short) (i % 2 == 0 ? 700 : 300));
        }
        assertTrue(detector.isLow);
        assertTrue(detector.isT);
    }

    @Test
    public void fourthSampleBelowThresholdIsLowBeforeTheMeanCounts() {
        BeatDetector detector = new BeatDetector();
        for (int i = 0; i < 3; i++) {
            detector.addSample(0.1f, (short) 500);
            assertFalse(detector.isLow);
        }
        // The first three samples at 0.1 leave isLow false; only the fourth sets it, and a
        // constant 500 never sets isT.
        detector.addSample(0.1f, (short) 500);
        assertTrue(detector.isLow);
        assertFalse(detector.isT);
    }

    @Test
    public void highMeanClearsLowAndT() {
        BeatDetector detector = new BeatDetector();
        for (int i = 0; i < 8; i++) {
            detector.addSample(0.5f, (short) (i % 2 == 0 ? 700 : 300));
        }
        for (int i = 0; i < 5; i++) {
            // Five further samples at 1.0, still alternating, must clear both flags raised by the
            // first eight.
            detector.addSample(1.0f, (short) (i % 2 == 0 ? 300 : 700));
        }
        assertFalse(detector.isLow);
        assertFalse(detector.isT);
    }

    @Test
    public void evenAmplitudesAreNotT() {
        BeatDetector detector = new BeatDetector();
        for (int i = 0; i < 8; i++) {
            // A swing of only 400 against 300 still sets isLow at 0.5 but not isT.
            detector.addSample(0.5f, (short) (i % 2 == 0 ? 400 : 300));
        }
        assertTrue(detector.isLow);
        assertFalse(detector.isT);
    }
}
