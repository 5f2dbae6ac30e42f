/*
 * Drives an EcgMonitor with synthetic samples, one per onShortArray call, and checks what its
 * processor reports and what lands in its ring buffer. The run helper builds a train of Gaussian
 * beats and installs a listener on the monitor's processor. That listener keeps only callbacks
 * whose result[1] is positive, and the first two tests read the interval, rate and AF flag from
 * those. The third test changes deviceType on the shared EcgManager singleton, calls loadSettings,
 * and inspects the newest buffered packets; it puts deviceType back to NO at the end so later
 * tests see the default.
 */
package com.data.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calnenex.ecg.EcgManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import test.com.TestCallEcgActivity;

@RunWith(RobolectricTestRunner.class)
public class EcgMonitorTest {

    /** Feeds beats at the given RR intervals (ms, at 200 Hz); returns the RR (ms) and AF flag of each window with a beat. */
    private static List<double[]> run(int[] rrMs, int beats) {
        EcgMonitor monitor = new EcgMonitor();
        final List<double[]> found = new ArrayList<>();
        // Each stored triple is reordered to {result[1], af, result[0]}. Index 0 is the RR
        // interval, 1 the AF flag, and 2 the value the regular-beat test compares with 80, which
        // is 60000 / 750 beats a minute.
        monitor.processor.listener = (result, values, metric, ecgTotal, accA, accB, af) -> {
            if (result[1] > 0) {
                found.add(new double[] { result[1], af, result[0] });
            }
        };
        int k = 0;
        for (int b = 0; b < beats; b++) {
            // Samples are 5 ms apart at 200 Hz, so a 750 ms interval gives 150 samples per beat; b
            // % rrMs.length repeats the interval pattern.
            int length = rrMs[b % rrMs.length] / 5;
            for (int i = 0; i < length; i++, k++) {
                double t = i / 200.0;
                // Each beat is a Gaussian peak of height 900, centred 0.1 s into the beat and
                // about 0.015 s wide; the rest of the beat stays near zero.
                monitor.onShortArray(new short[] { (short) (900 * Math.exp(-Math.pow((t - 0.1) / 0.015, 2))) });
            }
        }
        return found;
    }

    @Test
    public void regularBeatsGiveTheirIntervalAndNoFibrillation() {
        // Thirty beats at 750 ms: the last window must give an RR within 5 ms of 750, a rate of 80
        // within 1, and no fibrillation flag.
        List<double[]> found = run(new int[] { 750 }, 30);
        assertTrue(found.size() >= 20);
        double[] last = found.get(found.size() - 1);
        assertEquals(750, last[0], 5);
        assertEquals(80, last[2], 1);
        assertEquals(0, last[1], 0);
    }

    @Test
    public void irregularBeatsRaiseTheFibrillationFlag() {
        // A five-beat cycle swinging between 500 and 1100 ms must leave the flag at 1 in the last
        // reported window.
        List<double[]> found = run(new int[] { 500, 950, 650, 1100, 550 }, 40);
        assertEquals(1, found.get(found.size() - 1)[1], 0);
    }

    /** The largest ECG value of the ring's newest count packets. */
    private static int largestOfNewest(EcgMonitor monitor, int count) {
        // Walks backwards from the buffer's current position, skipping slots whose type is not 0,
        // until count type-0 packets are seen; it takes the absolute first sample of each. The
        // walk ends only once count such packets are found, so count must not exceed the number
        // held.
        int largest = 0, index = monitor.buffer.getPosition().count;
        DataObject slot = new DataObject();
        // Adding getBufferSize() - 1 before the modulo steps back one slot without going negative;
        // with a size of 1000, index 0 wraps to 999.
        for (int seen = 0; seen < count; index = (index + monitor.buffer.getBufferSize() - 1) % monitor.buffer.getBufferSize()) {
            monitor.buffer.nextTimestamp(index, slot);
            if (slot.type == 0) {
                largest = Math.max(largest, Math.abs(((short[]) slot.payload)[0]));
                seen++;
            }
        }
        return largest;
    }

    @Test
    public void mainsFilterSettingTakesEffectWhileRunning() {
        EcgMonitor monitor = new EcgMonitor();
        EcgManager manager = EcgManager.getInstance();
        manager.deviceType = TestCallEcgActivity.PowerLineFrequency.NO;
        monitor.loadSettings();
        for (int i = 0; i < 1000; i++) {
            // A 50 Hz sine of amplitude 300 at 500 Hz is ten samples a cycle; with no mains
            // filter, the newest 250 packets must still peak above 250.
            monitor.onShortArray(new short[] { (short) (300 * Math.sin(2 * Math.PI * 50 * i / 500.0)) });
        }
        assertTrue(largestOfNewest(monitor, 250) > 250);
        manager.deviceType = TestCallEcgActivity.PowerLineFrequency._50HZ;
        // loadSettings picks up _50HZ on the running monitor, and 1000 more samples of the same
        // tone must leave the newest 250 packets below 30.
        monitor.loadSettings();
        for (int i = 1000; i < 2000; i++) {
            monitor.onShortArray(new short[] { (short) (300 * Math.sin(2 * Math.PI * 50 * i / 500.0)) });
        }
        assertTrue(largestOfNewest(monitor, 250) < 30);
        manager.deviceType = TestCallEcgActivity.PowerLineFrequency.NO;
    }
}
