/*
 * Drives the SDK end to end through EcgOpenApiHelper under Robolectric. StandInServer answers the
 * network calls, and StandInCollector serves the USB link on a local port that BluetoothManager2
 * is pointed at. start() clears the EcgSdk singleton and the recorder's lastResultTime so every
 * test builds its own core, and finish() shuts the SDK down only when a test got as far as
 * initializing it. Every SDK callback lands as text in one Events list, which tests poll with
 * waitFor; the SDK answers both on the main looper and on other threads, so the looper clock and
 * real time must both advance. Most tests need the helper steps in this order: init, registered,
 * loggedIn, readyCollector, and only then a record.
 */
package com.calnenex.osdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.calnenex.data.RecordDatabase;
import com.calnenex.data.RecordEntry;
import com.dallatec.reader.RecordFixture;
import com.calnenex.ecg.EcgManager;
import com.dallatec.transport.BluetoothManager2;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInCollector;
import stubs.StandInServer;
import test.com.TestCallEcgActivity;

/**
 * The SDK as a host app runs it: through EcgOpenApiHelper, against the stand-in server and the
 * stand-in USB collector. Each test starts from a new EcgSdk, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public class EcgOpenApiHelperTest {
    /**
     * Used both as the address in the found-device broadcast and as the target of
     * connectBluetooth, so the connect goes to the device the discovery reported.
     */
    static final String MAC = "00:11:22:33:44:55";
    StandInServer server;
    StandInCollector collector;
    Context context;
    EcgOpenApiHelper sdk;
    EcgSdk core;
    /**
     * A single listener for every SDK callback, so tests can check the order of events across
     * registration, login, device and record; tests clear it between steps.
     */
    final Events events = new Events();
    /**
     * Holds the first active network seen, so online(true) can restore it after online(false) has
     * removed it.
     */
    NetworkInfo network;

    @Before
    public void start() throws Exception {
        // The server comes from shared(), so the silent flag some tests set would otherwise carry
        // into the next test.
        server = StandInServer.shared();
        server.silent = false;
        context = RuntimeEnvironment.getApplication();
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        collector = new StandInCollector();
        BluetoothManager2.host = "127.0.0.1";
        // serveUsb opens the port the USB transport will dial; it has to be set before any plugUsb
        // call.
        BluetoothManager2.port = collector.serveUsb();
        // Clearing the static instance makes getInstance below build a new core. The helper
        // singleton would still hold the previous core, so its core field is overwritten with the
        // new one.
        ReflectionHelpers.setStaticField(EcgSdk.class, "instance", null);
        // as in a new process, the monitor has waited for no beat yet (its wait restarts the analysis)
        ReflectionHelpers.setField(EcgManager.getCore().recorder.config, "lastResultTime", 0L);
        sdk = EcgOpenApiHelper.getInstance();
        core = EcgSdk.getInstance();
        ReflectionHelpers.setField(sdk, "core", core);
    }

    @After
    public void finish() throws Exception {
        // Tests that only try bad init arguments leave the core uninitialized, and finishSdk is
        // skipped for them.
        if (core.initialized) {
            sdk.finishSdk();
        }
        // Closing the collector releases the port opened in start().
        collector.close();
    }

    private void init() throws Exception {
        sdk.initOsdk(context, "org-7", "app-key", "sign", "Clinic", events, null);
    }

    /**
     * online(false) sets the shadow's active network to null; the first call saves the real
     * NetworkInfo so a later online(true) puts it back.
     */
    private void online(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) {
            network = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(on ? network : null);
    }

    /**
     * Builds a user whose fields all pass registration; the register test then breaks one field at
     * a time on copies of it.
     */
    static UserInfo user(String openId) {
        UserInfo user = new UserInfo();
        user.openId = openId;
        user.userName = "wang";
        user.realName = "Wang Li";
        user.phone = "138 0013 8000";
        user.email = "wang@example.com";
        user.sex = UserInfo.SEX.FEMALE;
        user.age = 40;
        return user;
    }

    /** Runs the main looper, its clock along with real time, until done holds or 15 s pass. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // 750 rounds of 20 ms give the 15 s limit. Each round moves the looper clock 20 ms and
        // sleeps 20 ms so that background threads also progress. On timeout it returns quietly,
        // and the assertions that follow report the failure.
        for (int i = 0; i < 750 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // A last idle runs whatever the looper already had due, after the condition held.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first callback after the call, either "registerOk" or the failure enum's name,
     * since Events stores the name.
     */
    private String registered(UserInfo user) throws Exception {
        events.clear();
        sdk.registerUser(user, events);
        waitFor(() -> events.size() > 0);
        return events.get(0);
    }

    /**
     * Same pattern as registered: "loginOk" or the LOGIN_FAIL name.
     */
    private String loggedIn(String openId) throws Exception {
        events.clear();
        sdk.login(openId, events);
        waitFor(() -> events.size() > 0);
        return events.get(0);
    }

    /**
     * Waits for "deviceReady 500", the sample rate the collector reports.
     */
    private void readyCollector() throws Exception {
        StandInCollector.plugUsb(context, true, true);
        waitFor(() -> events.contains("deviceReady 500"));
    }

    @Test
    public void initChecksItsArgumentsAndReportsTheCollectorComingAndGoing() throws Exception {
        // Each row holds thirdPartyId, appId, userOrgName and the expected message. A null first
        // column means the id is valid but the callback is null: row one passes "org-7" with a
        // null callback and expects "sdkCallback==null".
        String[][] bad = {
                {null, "app-key", "Clinic", "sdkCallback==null"},
                {"", "app-key", "Clinic", "thirdPartyId==null"},
                {"org-7", "", "Clinic", "appId==null"},
                {"org-7", "app-key", "", "userOrgName==null"}};
        for (String[] args : bad) {
            try {
                sdk.initOsdk(context, args[0] == null ? "org-7" : args[0], args[1], "sign", args[2], args[0] == null ? null : events, null);
                fail(args[3]);
            } catch (Exception e) {
                assertEquals(args[3], e.getMessage());
            }
        }
        // A null context is checked separately because it is not a string column.
        try {
            sdk.initOsdk(null, "org-7", "app-key", "sign", "Clinic", events, null);
            fail();
        } catch (Exception e) {
            assertEquals("context==null", e.getMessage());
        }
        // None of the rejected calls left the core initialized.
        assertFalse(core.initialized);

        init();
        // The storage folder is named after the app's package under cardiosdk/osdk, the same
        // layout the repair test rebuilds by hand.
        assertTrue(core.storagePath.endsWith("/cardiosdk/osdk/" + context.getPackageName()));
        assertTrue(new File(core.storagePath).isDirectory());
        // deviceInfoBytes, read as UTF-8, carry the version string that getOsdkVer also returns
        // later.
        assertTrue(new String(core.deviceInfoBytes, "UTF-8").contains("20161021(1.3)"));
        assertTrue(core.uploader.running.get());

        readyCollector();
        // Filtered by prefix so that only plug, socket and ready events are compared, in arrival
        // order.
        assertEquals(asList("devicePlugIn", "deviceSocketConnect", "deviceReady 500"), events.only("deviceP", "deviceS", "deviceR"));
        assertTrue(sdk.isDeviceReady());
        assertTrue(sdk.isDeviceConnected());
        // The serial the collector sends by default; aModelTheSdkDoesNotSupportIsNotReady swaps it
        // for an X01 one.
        assertEquals("B09-170001", sdk.getDeviceSN());
        events.clear();
        // Unplugging has to raise both the plug-out and the socket-lost callbacks.
        StandInCollector.plugUsb(context, false, true);
        waitFor(() -> events.contains("devicePlugOut") && events.contains("deviceSocketLost"));
        assertFalse(sdk.isDeviceReady());
    }

    @Test
    public void aModelTheSdkDoesNotSupportIsNotReady() throws Exception {
        // Same collector, with a model prefix other than the B09 that becomes ready.
        collector.params = "X01-170001";
        init();
        StandInCollector.plugUsb(context, true, true);
        waitFor(() -> events.contains("deviceNotReady -2"));
        // The message shows the whole event list if the code differs.
        assertTrue(events.toString(), events.contains("deviceNotReady -2"));
        assertFalse(sdk.isDeviceReady());
    }

    @Test
    public void registerTakesAWellFormedUserOnceAndMapsTheFailures() throws Exception {
        init();
        assertEquals("registerOk", registered(user("reg-1")));
        assertEquals("REGISTER_FAIL_USER_EXIST", registered(user("reg-1")));
        UserInfo empty = user("reg-2");
        empty.realName = "";
        assertEquals("REGISTER_FAIL_USER_INFO_EMPTY", registered(empty));
        // Four copies of one valid user, each broken in one field: a 51-character userName (five
        // blocks of "n123456789" plus "n"), a phone with a dash, an email without "@" and a
        // negative weight.
        UserInfo[] wrong = {user("reg-3"), user("reg-3"), user("reg-3"), user("reg-3")};
        wrong[0].userName = "n123456789n123456789n123456789n123456789n123456789n";
        wrong[1].phone = "0755-1234";
        wrong[2].email = "wang.example.com";
        wrong[3].weight = -1;
        for (UserInfo info : wrong) {
            assertEquals("REGISTER_FAIL_USER_INFO_ERROR", registered(info));
        }
        // None of the malformed users reached the server, so it rejects them locally.
        assertFalse(server.users.containsKey("reg-3"));
        // With the server silent, a valid user maps to the no-response failure.
        server.silent = true;
        assertEquals("REGISTER_FAIL_NO_RESPOND", registered(user("reg-4")));
    }

    @Test
    public void loginChecksTheUserWithTheServerAndOfflineWithTheSavedOne() throws Exception {
        init();
        registered(user("log-1"));
        // An empty openId is rejected as missing before any lookup, unlike an unknown one.
        assertEquals("LOGIN_FAIL_NO_OPENID", loggedIn(""));
        assertEquals("LOGIN_FAIL_NO_USER", loggedIn("log-unknown"));
        assertFalse(sdk.hasLogin());
        assertEquals("loginOk", loggedIn("log-1"));
        assertTrue(sdk.hasLogin());
        // After login the saved user record carries the id the server assigned to that openId.
        assertEquals(server.users.get("log-1"), core.settings.getUserRecord().userId);
        // Reads uploadInfo while holding the uploader's own lock, and the login must already have
        // put the openId there.
        synchronized (core.uploader.lock) {
            assertEquals("log-1", core.uploader.uploadInfo.openId);
        }
        // Offline, the user saved by the last login still logs in, while an unknown openId fails
        // for lack of network.
        online(false);
        assertEquals("loginOk", loggedIn("log-1"));
        assertEquals("LOGIN_FAIL_NO_NET", loggedIn("log-2"));
        online(true);
        // With the server silent the saved user still logs in, but an unknown one gets the
        // no-response failure.
        server.silent = true;
        assertEquals("loginOk", loggedIn("log-1"));
        assertEquals("LOGIN_FAIL_NO_RESPOND", loggedIn("log-2"));
    }

    @Test
    public void deviceChoiceAndStatusFollowTheCollector() throws Exception {
        init();
        assertEquals(EcgOpenApiHelper.DEVICE.CONNECT_TYPE_USB, sdk.getDeviceType());
        // With no collector ready, play refuses to start.
        assertFalse(sdk.play());
        // With the third plug argument false, the test reports the attach itself through
        // notifyUSBDeviceAttach before waiting for ready.
        StandInCollector.plugUsb(context, true, false);
        sdk.notifyUSBDeviceAttach();
        waitFor(() -> events.contains("deviceReady 500"));
        assertTrue(events.toString(), sdk.isDeviceReady());
        assertEquals(500, sdk.getEcgSample());
        assertFalse(sdk.get50hzFilterIsOpen());
        sdk.set50hzFilter(true);
        assertTrue(sdk.get50hzFilterIsOpen());
        // Turning the filter on also sets EcgManager's deviceType to the 50 Hz power-line value.
        assertEquals(TestCallEcgActivity.PowerLineFrequency._50HZ, EcgManager.getInstance().deviceType);
        sdk.set50hzFilter(false);
        // play starts the recorder's sampler; displayOff stops it and displayOn starts it again.
        assertTrue(sdk.play());
        assertTrue(EcgManager.getCore().recorder.sampler.isRunning());
        sdk.displayOff();
        assertFalse(EcgManager.getCore().recorder.sampler.isRunning());
        sdk.displayOn();
        assertTrue(EcgManager.getCore().recorder.sampler.isRunning());
        events.clear();
        // close drops the USB collector, which shows up as devicePlugOut.
        sdk.close();
        waitFor(() -> events.contains("devicePlugOut"));
        assertFalse(sdk.isDeviceReady());

        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        sdk.setDeviceType(EcgOpenApiHelper.DEVICE.CONNECT_TYPE_BLUETOOTH_DUAL);
        assertEquals(EcgOpenApiHelper.DEVICE.CONNECT_TYPE_BLUETOOTH_DUAL, sdk.getDeviceType());
        // Discovery callbacks go to the shared Events list, as "found <address>".
        sdk.createBluetoothDiscovery(events);
        assertTrue(sdk.isSupportBluetooth());
        sdk.enableBluetooth();
        assertTrue(adapter.isEnabled());
        sdk.startDiscovery();
        // The found-device broadcast is delivered only when the looper idles, so it must run
        // before stopDiscovery.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(MAC)).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        shadowOf(Looper.getMainLooper()).idle();
        sdk.stopDiscovery();
        assertTrue(events.toString(), events.contains("found " + MAC));
        // Bluetooth connects are served by StandInCollector.current, so it is pointed at this
        // test's collector.
        StandInCollector.current = collector;
        sdk.connectBluetooth(MAC, 1);
        waitFor(() -> events.contains("deviceReady 500"));
        assertTrue(events.toString(), sdk.isDeviceConnected() && sdk.isDeviceReady());

        assertEquals("20161021(1.3)", EcgOpenApiHelper.getOsdkVer());
        assertTrue(sdk.isNetConnect());
        // The package manager reports USB host support only after the shadow sets the feature.
        shadowOf(context.getPackageManager()).setSystemFeature(EcgOpenApiHelper.FEATURE_USB_HOST, true);
        assertTrue(sdk.hasSystemFeature_USB_HOST());
        assertEquals(context, sdk.getAppContext());
    }

    @Test
    public void recordingStaysBehindTheAppKeyCheck() throws Exception {
        init();
        registered(user("rec-0"));
        loggedIn("rec-0");
        readyCollector();
        events.clear();
        // No token is saved here, unlike in recordFewSeconds. Online the check fails validation,
        // and offline it fails for lack of network; each attempt adds one event.
        sdk.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_30, events);
        waitFor(() -> events.size() > 0);
        online(false);
        sdk.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_30, events);
        waitFor(() -> events.size() > 1);
        assertEquals(asList("RECORD_FAIL_VALIDATE_SDK_FAILED", "RECORD_FAIL_VALIDATE_SDK_FAILED_NETWORK_UNAVAILABLE"), events);
        // Neither attempt left a record running.
        assertFalse(sdk.isRunningRecord());
    }

    /** Records a few seconds behind the app-key check, as if its server had accepted the key. */
    private RecordEntry recordFewSeconds(String openId) throws Exception {
        // Goes through the full chain (init, register, login, ready collector) because recording
        // needs a ready device and, with this token, a logged-in user.
        init();
        registered(user(openId));
        loggedIn(openId);
        readyCollector();
        events.clear();
        // With the saved token "2" startRecord passes the app-key check without asking the server.
        core.settings.saveToken("2");
        sdk.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_30, events);
        // Waits for three seconds of record and a first heart rate, so live data has flowed before
        // the stop.
        waitFor(() -> events.contains("recordTime 3") && events.contains("heartRate"));
        assertTrue(sdk.isRunningRecord());
        sdk.stopRecord();
        waitFor(() -> events.toString().contains("recordStatistics"));
        // The record just made is the first row listed for the logged-in user's id.
        return core.db.listByUser(core.settings.getUserRecord().userId).get(0);
    }

    @Test
    public void aRecordReportsLiveDataAndEndsWithItsStatistics() throws Exception {
        RecordEntry entry = recordFewSeconds("rec-1");
        String id = entry.id;
        // The exact record sequence: the id from recordStart runs through recordEnd and
        // recordStatistics, and "true" means the statistics counted at least one sample.
        assertEquals(asList("recordStart " + id, "recordTime 1", "recordTime 2", "recordTime 3", "recordEnd " + id,
                "recordStatistics " + id + " true"), events.only("record"));
        assertTrue(events.containsAll(asList("heartRate", "RR", "battery", "addAccelerate", "addAccelerateVector")));
        // the stand-in collector beats at 75 a minute
        assertEquals(75, events.heartRate, 2);
        // At 75 beats a minute the RR interval is 60000 / 75 = 800 ms; the tolerance is 20 ms here
        // and 2 beats for the rate.
        assertEquals(800, events.rr, 20);
        assertTrue(events.ecg.size() > 1000);
        // The same state the repair test expects once it has finished an open record.
        assertEquals(12, entry.state);
        assertTrue(new File(entry.getDataPath(core.storagePath)).length() > 0);
        assertTrue(Integer.parseInt(entry.ecgCount) > 1000);
    }

    @Test
    public void anAppKeyWithoutUploadsRecordsWithoutLoginAndKeepsNothing() throws Exception {
        init();
        readyCollector();
        events.clear();
        // With token "1" the record runs with no user registered or logged in.
        core.settings.saveToken("1");
        // A file from another record, which the cleanup must leave in place.
        assertTrue(new File(core.storagePath, "other_main.MED").createNewFile());
        sdk.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_30, events);
        waitFor(() -> events.contains("recordTime 1"));
        sdk.stopRecord();
        waitFor(() -> events.toString().contains("recordStatistics"));
        // The last event is the statistics for a numeric id, with a non-zero count.
        assertTrue(events.toString(), events.get(events.size() - 1).matches("recordStatistics \\d+ true"));
        // the record's files and row go after the statistics are reported; another record's stay
        waitFor(() -> new File(core.storagePath).list().length == 1);
        // The record's row is gone too, so the database ends empty.
        assertTrue(core.db.listAll().isEmpty());
        assertEquals(asList("other_main.MED"), asList(new File(core.storagePath).list()));
    }

    @Test
    public void finishedRecordsAreUploadedForTheLoggedInUser() throws Exception {
        RecordEntry entry = recordFewSeconds("up-1");
        // The upload runs in the background after the record ends, so the test polls the server.
        waitFor(() -> !server.uploads.isEmpty());
        assertEquals(1, server.uploads.size());
        java.util.Map<String, String> upload = server.uploads.get(0);
        // The upload names the logged-in openId and the record's id, and the file field carries
        // the data file's size in bytes as text.
        assertEquals("up-1", upload.get("other_id"));
        assertEquals(entry.id, upload.get("record_id"));
        assertEquals(String.valueOf(new File(entry.getDataPath(core.storagePath)).length()), upload.get("file"));
        // The row's status changes to 41 only after the upload, so the test waits for it.
        waitFor(() -> core.db.listAll().get(0).status == 41);
        assertEquals(41, core.db.listAll().get(0).status);
    }

    @Test
    public void initRepairsUnfinishedRecordsExportsFinishedOnesAndDropsFailedOnes() throws Exception {
        // Rebuilds the storage folder the SDK picks, external storage when mounted and the cache
        // dir otherwise, under the same suffix checked at init.
        String root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory().getPath() : context.getCacheDir().getPath();
        String dir = root + "/cardiosdk/osdk/" + context.getPackageName() + "/";
        // The fixture's count argument gives three vectors per unit: 3 gives the ecgCount 9 and 2
        // gives the 6 asserted below. "open" is written with false and keeps an index file.
        RecordFixture.write(dir, "open", 3, -1, false);
        RecordFixture.write(dir, "done", 2, -1, true);
        RecordFixture.write(dir, "failed", 2, -1, true);
        RecordDatabase db = new RecordDatabase(context);
        String[] names = {"open", "done", "failed"};
        for (int i = 0; i < 3; i++) {
            RecordEntry entry = new RecordEntry();
            entry.fileName = names[i] + "_main.MED";
            // Row "open" gets state 11 and the others 12, and only "failed" gets status 42.
            entry.state = i == 0 ? 11 : 12;
            entry.status = i == 2 ? 42 : 0;
            db.insert(entry);
        }
        assertTrue(new File(dir + "open_main.index").exists());
        init();
        // Polls until the failed row is gone and both remaining rows have an ecgCount.
        waitFor(() -> db.listAll().size() == 2 && db.listAll().get(0).ecgCount != null && db.listAll().get(1).ecgCount != null);
        List<RecordEntry> rows = db.listAll();
        assertEquals(2, rows.size());
        RecordEntry open = rows.get(0);
        // The open record is finished from its files: state 12, rate 500, serial 77 and 9 vectors,
        // and its index file is removed.
        assertEquals(12, open.state);
        assertEquals("500", open.sampleRate);
        assertEquals("77", open.serial);
        assertEquals("9", open.ecgCount);
        assertFalse(new File(dir + "open_main.index").exists());
        assertEquals("6", rows.get(1).ecgCount);
        // The finished record gets an export file written next to it.
        assertTrue(new File(rows.get(1).getExportPath(dir)).exists());
        // The failed row's main and trend files are deleted along with the row.
        assertFalse(new File(dir + "failed_main.MED").exists());
        assertFalse(new File(dir + "failed_trend.MED").exists());
    }

    @Test
    public void finishStopsTheSdkAndLaterCallsDoNothing() throws Exception {
        init();
        readyCollector();
        // Kept so the test can show that a later init neither replaces nor restarts the uploader.
        Uploader uploader = core.uploader;
        events.clear();
        sdk.finishSdk();
        waitFor(() -> events.contains("deviceSocketLost"));
        assertFalse(uploader.running.get());
        assertFalse(sdk.isDeviceReady());
        // A valid token is saved, so the record failure below comes from the finished SDK and not
        // from the app-key check.
        core.settings.saveToken("2");
        sdk.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_30, events);
        sdk.login("fin-1", events);
        sdk.registerUser(user("fin-1"), events);
        // Init after finish throws nothing, but the core stays stopped, and each earlier call
        // reported its OSDK_INIT_ERROR value.
        init();
        assertEquals(asList("deviceSocketLost", "RECORD_FAIL_OSDK_INIT_ERROR", "LOGIN_FAIL_OSDK_INIT_ERROR",
                "REGISTER_FAIL_OSDK_INIT_ERROR"), events.only("deviceSocketLost", "RECORD", "LOGIN", "REGISTER"));
        assertTrue(uploader == core.uploader && !uploader.running.get());
    }

    /** Every callback of the SDK, as text in arrival order; live data only the first time. */
    static final class Events extends ArrayList<String> implements EcgOpenApiCallback.OsdkCallback,
            EcgOpenApiCallback.RegisterCallback, EcgOpenApiCallback.LoginCallback,
            EcgOpenApiCallback.RecordCallback, EcgOpenApiCallback.BluetoothCallback {
        /**
         * Synchronized because ECG chunks arrive on the SDK's threads while the test thread reads
         * the size.
         */
        final List<int[]> ecg = Collections.synchronizedList(new ArrayList<int[]>());
        /** The last beat reported; 0 and 10000 tell of no beat, as the stream stops. */
        volatile int rr, heartRate;

        /**
         * add and contains lock the list, because callbacks arrive on other threads while waitFor
         * polls from the test thread.
         */
        @Override
        public synchronized boolean add(String event) {
            return super.add(event);
        }

        @Override
        public synchronized boolean contains(Object event) {
            return super.contains(event);
        }

        /**
         * Keeps arrival order; an event matching two prefixes is kept twice.
         */
        synchronized List<String> only(String... prefixes) {
            List<String> kept = new ArrayList<>();
            for (String event : this) {
                for (String prefix : prefixes) {
                    if (event.startsWith(prefix)) {
                        kept.add(event);
                    }
                }
            }
            return kept;
        }

        /**
         * Checks and adds under one lock, so a stream called many times leaves exactly one entry.
         */
        private synchronized void once(String event) {
            if (!contains(event)) {
                add(event);
            }
        }

        public void devicePlugIn() { add("devicePlugIn"); }
        public void devicePlugOut() { add("devicePlugOut"); }
        public void deviceSocketLost() { add("deviceSocketLost"); }
        public void deviceSocketConnect() { add("deviceSocketConnect"); }
        public void deviceReady(int sampleRate) { add("deviceReady " + sampleRate); }
        public void deviceNotReady(int code) { add("deviceNotReady " + code); }
        public void registerOk() { add("registerOk"); }
        public void registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG msg) { add(msg.name()); }
        public void loginOk() { add("loginOk"); }
        public void loginFailed(EcgOpenApiCallback.LOGIN_FAIL_MSG msg) { add(msg.name()); }
        public void startFailed(EcgOpenApiCallback.RECORD_FAIL_MSG msg) { add(msg.name()); }
        /**
         * RR 10000 and heart rate 0 leave the last value in place.
         */
        public void RR(int rr) { once("RR"); this.rr = rr == 10000 ? this.rr : rr; }
        public void heartRate(int heartRate) { once("heartRate"); this.heartRate = heartRate == 0 ? this.heartRate : heartRate; }
        public void ecg(int[] values) { ecg.add(values); }
        public void recordStart(String id) { add("recordStart " + id); }
        public void recordTime(int seconds) { add("recordTime " + seconds); }
        public void recordEnd(String id) { add("recordEnd " + id); }
        /**
         * Only whether the count was positive is kept, so the lost and normal counts are not
         * checked.
         */
        public void recordStatistics(String id, int count, int lost, int normal) { add("recordStatistics " + id + " " + (count > 0)); }
        public void battery(int battery) { once("battery"); }
        public void addAccelerate(short x, short y, short z) { once("addAccelerate"); }
        public void addAccelerateVector(float vector) { once("addAccelerateVector"); }
        public void start() { add("start"); }
        public void foundNewDevice(BluetoothDevice device, int rssi) { add("found " + device.getAddress()); }
        public void finished() { add("finished"); }
    }
}
