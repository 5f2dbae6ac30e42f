/*
 * Renders the waveform views into bitmaps using Robolectric's native graphics, fed with a
 * synthetic ECG, and checks the pixels. Dark columns give beat positions, pinkish pixels give the
 * grid, and strong red gives marks. The tests cover the live sweeping monitor (grid, horizontal
 * zoom, marks that age out, freezing), the layout-built monitor, the record browser at an offset,
 * and the event browser across three segments.
 */
package com.dallatec.waveform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    /**
     * One beat lasts rate*4/5 samples (0.8 s), which is 400 samples at 500 Hz and 80 at 100 Hz. It
     * has a narrow peak of 600 at 0.1 s and a broader one of 150 at 0.4 s.
     */
    static short ecg(int i, int rate) {
        double t = (i % (rate * 4 / 5)) / (double) rate;
        return (short) (600 * Math.exp(-Math.pow((t - 0.1) / 0.012, 2)) + 150 * Math.exp(-Math.pow((t - 0.4) / 0.04, 2)));
    }

    static Bitmap draw(View view, int w, int h) {
        // The view is measured at exactly w by h, laid out, and drawn onto a fresh ARGB bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static boolean dark(int c) {
        // A pixel counts as dark when all three channels are below 80.
        return Color.red(c) < 80 && Color.green(c) < 80 && Color.blue(c) < 80;
    }

    /** Centres of the runs of columns that hold a dark pixel between rows top and bottom. */
    static java.util.List<Integer> peaks(Bitmap b, int top, int bottom) {
        java.util.List<Integer> centres = new java.util.ArrayList<>();
        int start = -1;
        // x runs one past the width, where hit stays false, so a run that reaches the right edge
        // is still closed. A run of columns 10 to 14 closes at x 15 and gives the centre (10+15)/2
        // = 12.
        for (int x = 0; x <= b.getWidth(); x++) {
            boolean hit = false;
            for (int y = top; x < b.getWidth() && y < bottom && !hit; y++) {
                hit = dark(b.getPixel(x, y));
            }
            if (hit && start < 0) {
                start = x;
            } else if (!hit && start >= 0) {
                centres.add((start + x) / 2);
                start = -1;
            }
        }
        return centres;
    }

    @Test
    public void liveMonitorDrawsTheSweepingTraceAndRescalesIt() throws Exception {
        EcgBrowserView2 view = new EcgBrowserView2(RuntimeEnvironment.getApplication(), null);
        // The first draw gives the view its size before any data arrives.
        draw(view, 800, 480);
        for (int i = 0; i < 1500; i++) {
            view.appendData(new short[] { ecg(i, 500) }, i);
        }
        Bitmap bitmap = draw(view, 800, 480);
        // the ECG paper: pink grid lines across the empty lower half
        int pink = bitmap.getPixel(400, 400) == Color.WHITE ? 0 : 1;
        for (int x = 0; x < 800 && pink < 5; x++) {
            int c = bitmap.getPixel(x, 400);
            // Pinkish here means red above 200 and green below 200.
            if (Color.red(c) > 200 && Color.green(c) < 200) {
                pink++;
            }
        }
        assertTrue(pink >= 5);
        java.util.List<Integer> beats = peaks(bitmap, 0, 50);
        assertTrue(beats.toString(), beats.size() >= 3);
        // Spacing is measured between the second and third beats, not from the first one.
        int spacing = beats.get(2) - beats.get(1);

        view.touchCallback.zoomInX();
        for (int i = 0; i < 1500; i++) {
            view.appendData(new short[] { ecg(i, 500) }, 1500 + i);
        }
        Bitmap after = draw(view, 800, 480);
        java.util.List<Integer> faster = peaks(after, 0, 50);
        assertTrue(faster.toString(), faster.size() >= 3);
        // After zoomInX, the beat spacing must double, within 0.1.
        assertEquals(2.0, (faster.get(2) - faster.get(1)) / (double) spacing, 0.1);

        // a mark shows as a red triangle where the sweep was when it came, stays there as the
        // sweep wraps, and leaves once older than the window
        EventMarker mark = new EventMarker();
        mark.type = 100;
        // The mark is given the time of the last sample appended.
        mark.time = 2999;
        view.addMarkEvent(mark);
        // The head of the channel buffer is the sweep's current x; red is looked for within 8
        // pixels of it, in rows 45 to 65.
        int x = view.channelBuffer.getHead();
        assertTrue(redPixels(draw(view, 800, 480), x - 8, 45, x + 8, 65) > 10);
        for (int i = 0; i < 1200; i++) {
            view.appendData(new short[] { ecg(i, 500) }, 3000 + i);
        }
        // The mark is still drawn after 1200 more samples, and gone after 1400. The check skips
        // the first 20 columns.
        assertTrue(redPixels(draw(view, 800, 480), x - 8, 45, x + 8, 65) > 10);
        for (int i = 1200; i < 1400; i++) {
            view.appendData(new short[] { ecg(i, 500) }, 3000 + i);
        }
        assertEquals(0, redPixels(draw(view, 800, 480), 20, 0, 800, 480));

        // frozen, the view shows the history and new samples do not move it
        view.requestFreeze();
        draw(view, 800, 480);
        Bitmap frozen = draw(view, 800, 480);
        // Rows 60 to 130 of the frozen bitmap must hold at least one beat.
        assertTrue(peaks(frozen, 60, 130).size() >= 1);
        for (int i = 0; i < 300; i++) {
            view.appendData(new short[] { ecg(i + 100, 500) }, 3000 + i);
        }
        // sameAs compares every pixel, so any movement from the new samples fails the test.
        assertTrue(frozen.sameAs(draw(view, 800, 480)));
    }

    @Test
    public void layoutBuiltMonitorDrawsTheSamplesItIsGiven() {
        EcgBrowserView view = new EcgBrowserView(RuntimeEnvironment.getApplication(), null);
        Bitmap bitmap = draw(view, 800, 480);
        for (int i = 0; i < 400; i++) {
            // At 100 Hz, 400 samples hold five beats 80 samples apart, with peaks at samples 10,
            // 90, 170, 250 and 330.
            view.onSamplesReady(new short[] { ecg(i, 100) });
        }
        view.drawContent(new Canvas(bitmap));
        // five R waves, 80 samples apart, at the left of the sweep
        java.util.List<Integer> beats = peaks(bitmap, 0, 50);
        assertTrue(beats.toString(), beats.size() == 5 && beats.get(4) < 400);
    }

    @Test
    public void recordBrowserShowsTheMinuteAtItsOffset() throws Exception {
        java.io.File dir = java.nio.file.Files.createTempDirectory("rec").toFile();
        new java.io.File(dir, "day").mkdirs();
        com.calnenex.record.RecordFile file = new com.calnenex.record.RecordFile();
        // There is no trend file and one ECG type. Each second holds 500 samples shifted by 2048,
        // and flushPending is true only at second 40, which puts the marker on second 41.
        file.trendEnabled = false;
        java.util.LinkedList<com.dallatec.reader.EcgCommand> types = new java.util.LinkedList<>();
        com.dallatec.reader.EcgCommand ecgType = new com.dallatec.reader.EcgCommand();
        ecgType.sampleRate = 4;
        types.add(ecgType);
        file.createRecord(1480000000000L, dir + "/day/", "part", 1L, "A07130601001".getBytes(), (byte) 1, types, new byte[0]);
        for (int s = 0; s < 90; s++) {
            com.dallatec.reader.codec.EcgProcessor packer = new com.dallatec.reader.codec.EcgProcessor((byte) 0);
            for (int i = 0; i < 500; i++) {
                packer.append(new short[] { (short) (ecg(s * 500 + i, 500) + 2048) });
            }
            file.mainWriter.writeData(packer.pack());
            file.flushPending = s == 40;
            file.save();
        }
        file.startRecording();

        EcgView view = new EcgView(RuntimeEnvironment.getApplication(), null);
        RecordFileInfo info = new RecordFileInfo(dir + "/", "rec", "day", new String[] { "part" }, 90);
        // Opened at second 30, the right edge is 32.6. At offset 40 it is 42.6, and offset 200
        // gives 92.6, so the offset stops at 90.
        view.openRecord(info, 30, null);
        Bitmap bitmap = draw(view, 800, 480);
        view.drawContent(new Canvas(bitmap));
        // seconds 28 to 32 of the record: six R waves a little under 160 pixels apart
        java.util.List<Integer> beats = peaks(bitmap, 0, 50);
        assertTrue(beats.toString(), beats.size() >= 6);
        assertEquals(32.6, view.getScreenRightSeconds(), 0.5);
        // The bottom 20 rows are the time axis, with no red there before the marked second is in
        // view.
        assertEquals(0, redPixels(bitmap, 20, 460, 800, 480));

        // second 41 is marked: its triangle shows on the time axis
        view.setOffsetSeconds(40);
        view.drawContent(new Canvas(bitmap));
        assertEquals(42.6, view.getScreenRightSeconds(), 0.5);
        assertTrue(redPixels(bitmap, 20, 460, 800, 480) > 10);

        view.setOffsetSeconds(200);
        assertEquals(92.6, view.getScreenRightSeconds(), 0.5);
    }

    @Test
    public void eventBrowserShowsEachSegment() throws Exception {
        java.io.File dir = java.nio.file.Files.createTempDirectory("events").toFile();
        new java.io.File(dir, "ev").mkdirs();
        String[] names = { "a", "b", "c" };
        for (int f = 0; f < names.length; f++) {
            com.calnenex.record.RecordFile file = new com.calnenex.record.RecordFile();
            file.trendEnabled = false;
            java.util.LinkedList<com.dallatec.reader.EcgCommand> types = new java.util.LinkedList<>();
            com.dallatec.reader.EcgCommand ecgType = new com.dallatec.reader.EcgCommand();
            ecgType.sampleRate = 4;
            ecgType.gain = 1;
            types.add(ecgType);
            // Three files, a, b and c, start one minute apart and last 10, 15 and 20 seconds.
            file.createRecord(1480000000000L + f * 60000L, dir + "/ev/", names[f], 1L, "A07130601001".getBytes(), (byte) 1, types, new byte[0]);
            for (int s = 0; s < 10 + f * 5; s++) {
                com.dallatec.reader.codec.EcgProcessor packer = new com.dallatec.reader.codec.EcgProcessor((byte) 0);
                for (int i = 0; i < 500; i++) {
                    packer.append(new short[] { (short) (ecg(s * 500 + i, 500) + 2048) });
                }
                file.mainWriter.writeData(packer.pack());
                file.save();
            }
            file.startRecording();
            // Each file is renamed to the _event suffix that setSuffix makes the view look for.
            new java.io.File(dir + "/ev/" + names[f] + "_main.MED").renameTo(new java.io.File(dir + "/ev/" + names[f] + "_event.MED"));
        }
        RecordFileInfo info = new RecordFileInfo(dir + "/", "events", "ev", names, 60);
        info.setSuffix("_event.MED");
        EcgBrowserView3 view = new EcgBrowserView3(RuntimeEnvironment.getApplication(), null);
        view.openFile(info, 0);
        Bitmap bitmap = draw(view, 800, 480);
        view.drawContent(new Canvas(bitmap));
        // the segment starts mid-screen, at 0 on the seconds ruler: R waves right of it, grid
        // and no trace left of it
        java.util.List<Integer> beats = peaks(bitmap, 0, 50);
        assertTrue(beats.toString(), beats.size() >= 3 && beats.get(0) > 400);
        // Beats are 400 samples apart, which the event browser draws 125 pixels apart, within 3.
        assertEquals(125, beats.get(1) - beats.get(0), 3);
        // The first dark column in rows 0 to 200 lies right of column 395, so nothing is traced in
        // the left half.
        assertTrue(peaks(bitmap, 0, 200).get(0) > 395);
        // The view's position text reads segment 1 of 3, and the first file lasts 10 seconds.
        assertEquals("当前1段/共3段", view.getPosition());
        assertEquals(10, view.getFileSeconds());
        assertTrue(view.getFileTimeInfo().endsWith("(10)"));

        // Switching to file b gives segment 2 and 15 seconds.
        view.setFile(1);
        view.drawContent(new Canvas(bitmap));
        assertEquals("当前2段/共3段", view.getPosition());
        assertEquals(15, view.getFileSeconds());
        assertTrue(peaks(bitmap, 0, 50).size() >= 3);
    }

    /**
     * Counts strong red pixels (red above 200, green and blue below 80) in a rectangle whose right
     * and bottom edges are exclusive.
     */
    static int redPixels(Bitmap b, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int c = b.getPixel(x, y);
                if (Color.red(c) > 200 && Color.green(c) < 80 && Color.blue(c) < 80) {
                    n++;
                }
            }
        }
        return n;
    }
}
