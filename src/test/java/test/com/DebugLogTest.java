/*
 * Checks DebugLog's mains filter and its beat analysis on synthetic signals. ecgBand mixes 1.2 Hz
 * and 25 Hz sines as the content that must survive the filter. filter is static and takes the
 * mains setting, while analyze uses the rate set on the getInstance singleton, so setSampleRate
 * comes first in each pass.
 */
package test.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dallatec.waveform.EcgResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    private static double ecgBand(int i, int rate) {
        return 400 * Math.sin(2 * Math.PI * 1.2 * i / rate) + 300 * Math.sin(2 * Math.PI * 25 * i / rate);
    }

    @Test
    public void mainsSettingsTakeOutTheirFrequencyAndKeepTheEcgBand() {
        TestCallEcgActivity.PowerLineFrequency[] settings = { TestCallEcgActivity.PowerLineFrequency._50HZ, TestCallEcgActivity.PowerLineFrequency._60HZ };
        for (TestCallEcgActivity.PowerLineFrequency setting : settings) {
            DebugLog.getInstance().setSampleRate(500);
            double worst = 0;
            for (int i = 0; i < 2000; i++) {
                double mains = 300 * Math.sin(2 * Math.PI * setting.frequencyHz * i / 500.0);
                short in = (short) Math.round(ecgBand(i, 500) + mains);
                // Each call filters a two-sample array of the same value and takes the second
                // output.
                short out = DebugLog.filter(new short[] { in, in }, setting)[1];
                // The first 1000 samples, 2 s at 500 Hz, are skipped so the filter's settling is
                // not counted. After that, what is left of the 300-amplitude tone must stay under
                // 60.
                if (i >= 1000) {
                    worst = Math.max(worst, Math.abs(out - ecgBand(i, 500)));
                }
            }
            assertTrue(setting + " left " + worst, worst < 60);
        }
        short[] samples = { 1, 2, 3 };
        // assertEquals on arrays compares references, so NO must hand back the very array it was
        // given.
        assertEquals(samples, DebugLog.filter(samples, TestCallEcgActivity.PowerLineFrequency.NO));
    }

    @Test
    public void analysisFindsTheHeartRateAtTwoRates() {
        for (int rate : new int[] { 250, 500 }) {
            DebugLog log = DebugLog.getInstance();
            log.setSampleRate(rate);
            List<EcgResult> beats = new ArrayList<>();
            for (int i = 0; i < rate * 8; i++) {
                // The period is rate * 3 / 5 samples, which is 150 at 250 Hz and 300 at 500 Hz.
                // Both are 0.6 s, so 100 beats a minute and 600 ms. Each beat has a 900 peak at
                // 0.1 s and a wider 200 bump at 0.35 s.
                double t = (i % (rate * 3 / 5)) / (double) rate;
                short v = (short) (900 * Math.exp(-Math.pow((t - 0.1) / 0.012, 2)) + 200 * Math.exp(-Math.pow((t - 0.35) / 0.04, 2)));
                EcgResult r = log.analyze(new short[] { v });
                if (r != null) {
                    beats.add(r);
                }
            }
            // Eight seconds hold about 13 beats, and at least 10 must yield a result.
            assertTrue(beats.size() >= 10);
            EcgResult last = beats.get(beats.size() - 1);
            assertEquals(100, last.heartRate, 1);
            assertEquals(600, last.rrInterval, 8);
            // the interval slot the readers take as the beat interval holds the RR, in samples
            assertEquals(0.6 * rate, last.qtInterval, 0.01 * rate);
            assertEquals(100, last.report.heartRate, 1);
        }
    }
}
