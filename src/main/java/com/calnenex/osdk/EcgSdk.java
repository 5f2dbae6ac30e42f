/*
 * Runs an ECG recording SDK as one lazily created instance. initialize ties it to the shared
 * collector's handler and listeners, and builds the settings store, a record database under a
 * per-package folder and a background uploader. login, register and startRecord then check with a
 * remote API before acting. Device events arrive as handler messages and set the deviceReady flag
 * that play and startRecord require. During a record, one reader forwards values to the caller's
 * RecordCallback while a writer stores the signal, ECG blocks drive a clock that ends the record
 * at the mode's length, and a worker thread then computes statistics and updates the database
 * entry. Calls must come in this order: initialize, then login (unless the token is "1") and
 * device readiness, then startRecord; destroy turns later calls away.
 */
package com.calnenex.osdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.b.device.CollectorManager;
import com.b.device.DeviceBase;
import com.b.device.DeviceConfig;
import com.b.device.Recorder;
import com.data.buffer.BufferedDataReader;
import com.data.buffer.Listeners;
import com.data.buffer.RecordListener;
import com.data.buffer.SignalRecorder;
import com.data.buffer.TrackInfo;
import com.dallatec.device.EcgBluetoothDevice;
import com.dallatec.device.EcgPlugInDevice;
import com.dallatec.reader.EcgReader;
import com.dallatec.reader.MapXmlHelper;
import com.dallatec.reader.RecordHeader2;
import com.dallatec.reader.RecordInfo;
import com.zalratec.exception.UnknowFileException;
import com.zalratec.exception.UnknowVersionException;
import com.calnenex.bluetooth.BluetoothScanner;
import com.calnenex.ecg.EcgManager;
import com.calnenex.export.EntryExporter;
import com.calnenex.net.util.StringUtils;
import com.calnenex.osdk.api.UserRequest;
import com.calnenex.osdk.request.OrgCheckRequest;
import com.calnenex.osdk.request.RegisterUserRequest;
import com.calnenex.osdk.request.SdkValidateRequest;
import com.calnenex.osdk.request.ValidateUserRequest;
import com.calnenex.osdk.api.response.ResponseParser;
import com.calnenex.osdk.response.UserAccountResponse;
import com.calnenex.osdk.response.UserIdResponse;
import com.calnenex.osdk.response.ValidateTypeResponse;
import com.calnenex.osdk.response.VersionResponse;
import com.calnenex.osdk.api.transport.ApiConfig;
import com.calnenex.osdk.api.transport.RequestSender;
import com.calnenex.data.RecordDatabase;
import com.calnenex.data.RecordEntry;
import com.calnenex.data.TimeFormatter;
import com.calnenex.data.UploadInfo;
import com.calnenex.sync.cache.PlaybackSession;
import com.calnenex.sync.cache.RecordFacade;
import com.calnenex.sync.cache.SignalRecord;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import test.com.TestCallEcgActivity;

/**
 * Work runs on the caller's thread, on the handler's looper and on worker threads named upload,
 * login, register, validateSDK, startRecord and updateRecordStatistics. They share state through
 * the AtomicBoolean flags and the fields below. Login, registration, validation, record start and
 * stop, finishRecord and destroy are synchronized on this instance.
 */
public final class EcgSdk {
    /**
     * Shared EcgManager; initialization gives it the application context and work mode 400000, and
     * connectBluetooth, setDeviceGain and loadCalibrationFile act through it. Its deviceId, filled
     * by DeviceReadyTask, becomes each record's serial and header name.
     */
    EcgManager deviceManager;
    /**
     * Length limit for the current record, copied from the mode passed to beginRecord;
     * RECORD_MODE_30 until the first record starts.
     */
    private EcgOpenApiHelper.RECORD_MODE recordMode;
    /**
     * User id of the running record: "0" when the token is "1", otherwise the saved user record's
     * id; the record listener reads it to find and update the database entry.
     */
    private String userId;
    /**
     * Set only by destroy; initialize then returns at once, and login, register and startRecord
     * report an init error.
     */
    AtomicBoolean destroyed;
    /**
     * Set and cleared only by LoginCallbackWrapper; startRecord needs it unless the token is "1".
     */
    AtomicBoolean loggedIn;
    /**
     * True from a device-ready notice until a plug, not-ready, socket-lost or unsupported-model
     * event. play and startRecord need it, and getDeviceMac returns null without it.
     */
    AtomicBoolean deviceReady;
    /**
     * Whether the manifest declares all six permissions that hasRequiredPermissions checks; set
     * during initialization.
     */
    AtomicBoolean permissionsGranted;
    /**
     * Guards creation of syncTask so at most one RepairWorker is built per cycle; startRecord
     * stops the worker and clears this, so the next initialize can build another.
     */
    AtomicBoolean syncStarted;
    /**
     * True from the end of beginRecord until onRecordFinished; blocks a second start and makes
     * stopRecord stop the file writer.
     */
    AtomicBoolean recording;
    /**
     * True from onRecordStarted until finishRecord; onSecondTick counts only while it is set.
     */
    private AtomicBoolean recordActive;
    /**
     * Background uploader, replaced on each initialize and created only when the token is not "1".
     */
    Uploader uploader;
    RepairWorker syncTask;
    /**
     * App version code and name from the package manager; if the package lookup fails they stay 0
     * and null, and requests then carry the string "null(0)".
     */
    int versionCode;
    String versionName;
    String appName;
    /**
     * Local record index; it lives in the storage folder when useCustomStorage is set, otherwise
     * in RecordDatabase's default place.
     */
    RecordDatabase db;
    /**
     * Persisted state read here: the validation token, the logged-in user record, the open id and
     * the power-line filter mode.
     */
    UserSession settings;
    RequestSender apiClient;
    /**
     * Per-package folder, the external storage or cache dir plus /cardiosdk/osdk/<packageName>. It
     * holds the record files and is passed to the uploader, repair worker, exporter and recorder.
     */
    String storagePath;
    /**
     * Serialized device and app description from loadAppInfo; createRecordHeader refuses to build
     * a header while it is null.
     */
    byte[] deviceInfoBytes;
    /**
     * Taken from the last DeviceConfig's period field; convertEcgData multiplies every ECG sample
     * by it unless rawEcgData is set.
     */
    private float scaleFactor;
    /**
     * Sample rate from the last DeviceConfig, 500 by default. onSecondTick uses it as the
     * blocks-per-second threshold, and DeviceReadyTask reports it to the caller.
     */
    int ecgSampleRate;
    /**
     * Read in the constructor to pick the test server, so it must be set before the first
     * getInstance. It also lets initialize accept a given package name and lets loadAppInfo fall
     * back to that name for the app label.
     */
    static boolean isTestMode;
    static boolean useCustomStorage;
    private static boolean debugLog;
    private static boolean debugEnabled;
    private static boolean rawEcgData;
    /**
     * Server base and upload addresses, fixed for the life of the instance once the constructor
     * picks them.
     */
    final ApiConfig apiConfig;
    /**
     * Gives the uploader a fresh UserRequest for an open id through buildUserRequest, which
     * returns null before initialization.
     */
    Uploader.UploadListener uploadListener;
    /**
     * Forwarders for the per-record display reader, attached in beginRecord; each passes its value
     * on only when recordCallback is set.
     */
    private Listeners.StateListener rrListener;
    private Listeners.IndexedListener heartRateListener;
    private BufferedDataReader.Refreshable statusListener;
    private Listeners.ShortArrayListener ecgListener;
    private Listeners.IntListener batteryListener;
    private Listeners.FloatValueListener accelListener;
    /**
     * totalSamples, samplesInSecond and elapsedSeconds are reset by beginRecord and advanced only
     * by onSecondTick while recordActive is true.
     */
    private int totalSamples;
    private int samplesInSecond;
    private int elapsedSeconds;
    /**
     * Attached to the collector's recorder and to every new SignalRecorder, so writer events
     * update the database entry and reach the caller.
     */
    RecordListener recordListener;
    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * first calls getInstance; that thread must have a Looper or construction fails. The device
     * code posts messages with what set to 1001 to 1004 here.
     */
    Handler handler;
    BufferedDataReader.ListenerHub deviceListener;
    /**
     * Relays scanner events to the bluetoothCallback that createBluetoothScanner installs, when
     * one is set.
     */
    BluetoothScanner.ScanCallback scanListener;

    /**
     * Removes the entry's database row and its files, but only while the stored token is "1". A
     * file goes when its name equals fileName or starts with the record name plus an underscore.
     * For fileName "r7_main.MED" the name is "r7", so "r7_main.MED", "r7_trend.MED" and
     * "r7_main.log" match, while "r70_main.MED" does not. RecordStatsTask calls this after every
     * statistics pass.
     */
    private void deleteUploadedRecord(final RecordEntry recordEntry) {
        if (recordEntry != null && "1".equals(this.settings.getToken())) {
            this.db.delete(recordEntry.id);
            final String storagePath = this.storagePath;
            final File file = new File(storagePath);
            final String fileName = recordEntry.fileName;
            // When the folder is missing or the entry has no file name, no file is removed, though
            // the database row is already gone.
            if (file.exists() && file.isDirectory() && fileName != null) {
                // the record's files share its name: <name>_main.MED, <name>_trend.MED, <name>_main.log
                final String recordName = fileName.replaceFirst("_main\\..*$", "");
                final String[] list = file.list();
                if (list != null && list.length != 0) {
                    for (int i = 0; i < list.length; ++i) {
                        if (!list[i].equals(fileName) && !list[i].startsWith(recordName + "_")) {
                            continue;
                        }
                        File file2;
                        // Joins folder and name without doubling the separator when the path
                        // already ends in one.
                        if (storagePath.endsWith(File.separator)) {
                            file2 = new File(String.valueOf(storagePath) + list[i]);
                        }
                        else {
                            file2 = new File(String.valueOf(storagePath) + File.separator + list[i]);
                        }
                        if (file2.isFile() && file2.exists()) {
                            file2.delete();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Sets the defaults (30-second mode, rate 500, scale 1.0), builds every listener as a
     * forwarder to recordCallback or bluetoothCallback, and picks the server. It is private, so
     * getInstance is the only way to obtain the SDK.
     */
    private EcgSdk() {
        this.recordMode = EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_30;
        this.userId = null;
        this.destroyed = new AtomicBoolean(false);
        this.loggedIn = new AtomicBoolean(false);
        this.deviceReady = new AtomicBoolean(false);
        this.permissionsGranted = new AtomicBoolean(false);
        this.syncStarted = new AtomicBoolean(false);
        this.recording = new AtomicBoolean(false);
        this.recordActive = new AtomicBoolean(false);
        this.uploader = null;
        this.syncTask = null;
        this.db = null;
        this.storagePath = null;
        this.deviceInfoBytes = null;
        this.scaleFactor = 1.0f;
        this.ecgSampleRate = 500;
        this.uploadListener = new Uploader.UploadListener() {
            @Override
            public final UserRequest getUserRequest(final String s) {
                return EcgSdk.this.buildUserRequest(s);
            }
        };
        // Only onCount is forwarded, as the callback's RR value; start and pause are ignored.
        this.rrListener = new Listeners.StateListener() {
            @Override
            public final void onStart() {
            }
            
            @Override
            public final void onCount(final int n) {
                if (EcgSdk.this.recordCallback != null) {
                    EcgSdk.this.recordCallback.RR(n);
                }
            }
            
            @Override
            public final void onPause() {
            }
        };
        this.heartRateListener = new Listeners.IndexedListener() {
            @Override
            public final void onIndex(final int n) {
                if (EcgSdk.this.recordCallback != null) {
                    EcgSdk.this.recordCallback.heartRate(n);
                }
            }
            
            @Override
            public final void onReset() {
            }
        };
        this.statusListener = new BufferedDataReader.Refreshable() {
            @Override
            public final void refresh() {
            }
        };
        // Runs once per ECG block: the scaled copy goes to the caller, then onSecondTick counts
        // the call, so the record clock advances per block, not per sample.
        this.ecgListener = new Listeners.ShortArrayListener() {
            @Override
            public final void onShortArray(final short[] array) {
                if (EcgSdk.this.recordCallback != null) {
                    EcgSdk.this.recordCallback.ecg(EcgSdk.this.convertEcgData(array));
                }
                EcgSdk.this.onSecondTick();
            }
        };
        // The value arriving through setIntervalMs is reported to the caller as battery.
        this.batteryListener = new Listeners.IntListener() {
            @Override
            public final void setIntervalMs(final int n) {
                if (EcgSdk.this.recordCallback != null) {
                    EcgSdk.this.recordCallback.battery(n);
                }
            }
        };
        // Forwards acceleration both as a single value and as three axes.
        this.accelListener = new Listeners.FloatValueListener() {
            @Override
            public final void onFloat(final float n) {
                if (EcgSdk.this.recordCallback != null) {
                    EcgSdk.this.recordCallback.addAccelerateVector(n);
                }
            }
            
            @Override
            public final void onTriple(final short n, final short n2, final short n3) {
                if (EcgSdk.this.recordCallback != null) {
                    EcgSdk.this.recordCallback.addAccelerate(n, n2, n3);
                }
            }
        };
        this.totalSamples = 0;
        this.samplesInSecond = 0;
        this.elapsedSeconds = 0;
        this.recordListener = new RecordListener() {
            @Override
            public final void onFlush() {
            }
            
            @Override
            public final void onRecordCreated(final TrackInfo trackInfo) {
                // A new track copies its times, counts and main file name into the matching entry
                // with state 11; onRecordUpdated does the same with state 12.
                EcgSdk.this.updateRecord(EcgSdk.this.userId, trackInfo, 11);
            }
            
            @Override
            public final void onRecordFinished(final RecordInfo recordInfo) {
                // Cleared here and not in stopRecord, so startRecord keeps refusing until the
                // writer reports the end.
                EcgSdk.this.recording.set(false);
                if (recordInfo != null) {
                    if (EcgSdk.this.recordCallback != null) {
                        // The start time goes out as a decimal millisecond string, the same value
                        // findRecord uses as the entry id.
                        EcgSdk.this.recordCallback.recordEnd(new StringBuilder(String.valueOf(recordInfo.startTime)).toString());
                    }
                    try {
                        // Copies the user id into the RecordInfo so findRecord can match it; with
                        // token "1" that is 0. A non-numeric id leaves the field as it was, and
                        // the error is only printed.
                        recordInfo.userId = Long.parseLong(EcgSdk.this.userId);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    EcgSdk.this.requestRecordStatistics(EcgSdk.this.recordCallback, recordInfo);
                    return;
                }
                // Without a RecordInfo the caller still gets an end call and an empty statistics
                // call.
                if (EcgSdk.this.recordCallback != null) {
                    EcgSdk.this.recordCallback.recordEnd(null);
                    EcgSdk.this.recordCallback.recordStatistics(null, 0, 0, 0);
                }
            }
            
            @Override
            public final void onRecordStarted(final RecordInfo recordInfo) {
                if (EcgSdk.this.recordCallback != null) {
                    EcgSdk.this.recordCallback.recordStart(new StringBuilder(String.valueOf(recordInfo.startTime)).toString());
                }
                // Starts the record clock in onSecondTick; before this event, ECG blocks are shown
                // but not counted.
                EcgSdk.this.recordActive.set(true);
            }
            
            @Override
            public final void onRecordUpdated(final TrackInfo trackInfo) {
                EcgSdk.this.updateRecord(EcgSdk.this.userId, trackInfo, 12);
            }
        };
        // Routes collector messages. 1004 applies the DeviceConfig in obj, 1001 passes a socket
        // state in arg1, 1002 a plug state in arg1, and 1003 a ready notice in arg1 with a detail
        // code in arg2. Other values are dropped.
        this.handler = new Handler() {
            public final void handleMessage(final Message message) {
                switch (message.what) {
                    default: {
                        break;
                    }
                    case 1004: {
                        EcgSdk.this.applySettings((DeviceConfig)message.obj);
                        break;
                    }
                    case 1001: {
                        EcgSdk.this.onSocketState(message.arg1);
                        return;
                    }
                    case 1002: {
                        EcgSdk.this.onDevicePlug(message.arg1);
                        return;
                    }
                    case 1003: {
                        EcgSdk.this.onDeviceNotify(message.arg1, message.arg2);
                        return;
                    }
                }
            }
        };
        // Listener installed on the shared sampler; every event is ignored here.
        this.deviceListener = new BufferedDataReader.ListenerHub() {
            @Override
            public final void refresh() {
            }
            
            @Override
            public final void onPause() {
            }
            
            @Override
            public final void onFloat(final float n) {
            }
            
            @Override
            public final void onShort(final short n) {
            }
            
            @Override
            public final void onStart() {
            }
            
            @Override
            public final void onEnd() {
            }
            
            @Override
            public final void onEvent() {
            }
            
            @Override
            public final void onInfo() {
            }
            
            @Override
            public final void onCount(final int n) {
            }
            
            @Override
            public final void setIntervalMs(final int n) {
            }
            
            @Override
            public final void onError() {
            }
            
            @Override
            public final void onIndex(final int n) {
            }
            
            @Override
            public final void onShortArray(final short[] array) {
            }
            
            @Override
            public final void onReset() {
            }
            
            @Override
            public final void onReady() {
            }
            
            @Override
            public final void onWarn() {
            }
            
            @Override
            public final void requestStop() {
            }
            
            @Override
            public final void onTriple(final short n, final short n2, final short n3) {
            }
        };
        this.scanListener = new BluetoothScanner.ScanCallback() {
            @Override
            public final void finished() {
                if (EcgSdk.this.bluetoothCallback != null) {
                    EcgSdk.this.bluetoothCallback.finished();
                }
            }
            
            @Override
            public final void foundNewDevice(final BluetoothDevice bluetoothDevice, final int n) {
                if (EcgSdk.this.bluetoothCallback != null) {
                    EcgSdk.this.bluetoothCallback.foundNewDevice(bluetoothDevice, n);
                }
            }
            
            @Override
            public final void start() {
                if (EcgSdk.this.bluetoothCallback != null) {
                    EcgSdk.this.bluetoothCallback.start();
                }
            }
        };
        this.initialized = false;
        // Setting: the system property osdk.server points the SDK at another server, given as
        // its base address; uploads then go to <base>/up.
        final String server = System.getProperty("osdk.server");
        if (server != null) {
            this.apiConfig = new ApiConfig(server, server + "/up");
            return;
        }
        // Without the property, test mode picks the test server and otherwise the production one;
        // apiConfig is final, so the choice cannot change later.
        if (EcgSdk.isTestMode) {
            this.apiConfig = new ApiConfig("https://test.cardio-service.example/ecg", "https://test.cardio-service.example/ecg/up");
            return;
        }
        this.apiConfig = new ApiConfig("https://www.cardio-service.example/ecg", "https://www.cardio-service.example/ecg/up");
    }
    
    /**
     * Binds the SDK to the shared collector and builds its local state once, in this order:
     * handler and listeners, permission check, settings, API client, storage folder, database,
     * pending-record reset, app info and trimming. resetPendingRecords needs settings and db, and
     * trimOldRecords needs db. initialized is set last, so an exception partway leaves it false.
     * The context and packageName fields must already be set.
     */
    private void initCore(final Context context) {
        if (this.initialized) {
            return;
        }
        this.deviceManager = EcgManager.getInstance();
        this.deviceManager.context = context.getApplicationContext();
        // setDeviceGain makes the same call later; initialization always starts from 400000.
        this.deviceManager.setWorkMode(400000);
        this.core = EcgManager.getCore();
        this.core.handler = this.handler;
        this.core.device.setHandler(this.handler);
        final BufferedDataReader.ListenerHub deviceListener = this.deviceListener;
        final BufferedDataReader sampler = this.core.recorder.sampler;
        sampler.setAllListeners(deviceListener);
        final Recorder recorder = this.core.recorder;
        recorder.listener = this.recordListener;
        // A writer exists only once a record has run; a new one gets the listener in beginRecord.
        if (recorder.writer != null) {
            recorder.writer.setListener(this.recordListener);
        }
        this.permissionsGranted.set(this.hasRequiredPermissions());
        this.settings = new UserSession(this.context);
        this.apiClient = new RequestSender(this.apiConfig);
        this.initStoragePath();
        if (EcgSdk.useCustomStorage) {
            this.db = new RecordDatabase(this.context, this.storagePath);
        }
        else {
            this.db = new RecordDatabase(this.context);
        }
        this.resetPendingRecords();
        this.loadAppInfo();
        this.trimOldRecords();
        this.initialized = true;
    }
    
    /**
     * Creates the folder and any missing parents; a failing mkdirs is not reported.
     */
    private static void ensureDirectory(final String path) {
        File file;
        if (!(file = new File(path)).exists()) {
            file.mkdirs();
        }
    }
    
    /**
     * Creates the instance on first use. isTestMode and the osdk.server property must be in place
     * before then, because the constructor fixes the server.
     */
    public static EcgSdk getInstance() {
        if (EcgSdk.instance == null) {
            EcgSdk.instance = new EcgSdk();
        }
        return EcgSdk.instance;
    }
    
    /**
     * True for null or empty strings; whitespace-only strings give false.
     */
    static boolean isBlank(final String s) {
        return TextUtils.isEmpty((CharSequence)s);
    }
    
    /**
     * True when the upper-cased model starts with B09, U09, H07 or H10, so "h10x" passes; null or
     * empty gives false. DeviceReadyTask rejects other models with code -2.
     */
    public static boolean isSupportedDevice(final String s) {
        if (!TextUtils.isEmpty((CharSequence)s) && (s.toUpperCase(Locale.CHINA).startsWith("B09") || s.toUpperCase(Locale.CHINA).startsWith("U09") || s.toUpperCase(Locale.CHINA).startsWith("H07") || s.toUpperCase(Locale.CHINA).startsWith("H10"))) {
            return true;
        }
        return false;
    }
    
    /**
     * False before initialize sets the context, or when there is no active, connected network.
     */
    public final boolean isNetworkConnected() {
        if (this.context != null) {
            final NetworkInfo activeNetworkInfo = ((ConnectivityManager)this.context.getSystemService("connectivity")).getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Runs at start-up. If a user record is saved and its open id equals the stored non-empty open
     * id, the settings are cleared and all that user's records get status 42. A saved record with
     * a different open id leaves the settings alone, and no saved record clears them anyway. The
     * stored open id always ends empty, so a second run finds no match.
     */
    final void resetPendingRecords() {
        final UploadInfo userRecord = this.settings.getUserRecord();
        if (!userRecord.isEmpty()) {
            final String openId = this.settings.getOpenId();
            if (!openId.equals("") && userRecord.openId.equals(openId)) {
                this.settings.clear();
                final Iterator<RecordEntry> iterator = this.db.listByUser(userRecord.userId).iterator();
                while (iterator.hasNext()) {
                    final RecordEntry recordEntry = iterator.next();
                    recordEntry.status = 42;
                    this.db.update(recordEntry);
                }
            }
        }
        else {
            this.settings.clear();
        }
        this.settings.setOpenId("");
    }
    
    /**
     * Keeps the last 500 entries, in the order listAll returns, and sets status 42 on those before
     * them. 520 entries flag 20, and exactly 500 flag none. The flagged rows stay in the database.
     */
    final void trimOldRecords() {
        final ArrayList<RecordEntry> listAll = this.db.listAll();
        if (listAll.size() >= 500) {
            for (int i = 0; i < listAll.size() - 500; ++i) {
                final RecordEntry recordEntry = listAll.get(i);
                recordEntry.status = 42;
                this.db.update(recordEntry);
            }
        }
    }
    
    /**
     * Adds up each entry's sampleCount string. A count that does not parse is printed and skipped,
     * so "100", "x" and "50" give 150, and an empty list gives 0.
     */
    private static int sumRecordCount(final ArrayList<RecordEntry> list) {
        final Iterator<RecordEntry> iterator = list.iterator();
        int n = 0;
        while (iterator.hasNext()) {
            final RecordEntry recordEntry = iterator.next();
            try {
                n += Integer.valueOf(recordEntry.sampleCount);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return n;
    }
    
    /**
     * Fills appName, versionCode and versionName for packageName, then serializes a description
     * map into deviceInfoBytes, which createRecordHeader uses as payload. Lookup failures are
     * printed, the defaults stay in place and the map is still built.
     */
    private void loadAppInfo() {
        final String packageName = this.packageName;
        final PackageManager packageManager = this.context.getPackageManager();
        try {
            this.appName = (String)packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0));
        }
        catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        this.appName = (EcgSdk.isTestMode && TextUtils.isEmpty((CharSequence)this.appName)) ? this.packageName : this.appName;
        try {
            this.versionCode = this.context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            this.versionName = this.context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException ex2) {
            ex2.printStackTrace();
        }
        // T01 to T07 hold manufacturer, model, OS name, OS release, app name, app version and
        // collector version, and openSdk holds the SDK version.
        final HashMap<String, String> obj = new HashMap<String, String>();
        obj.put("T02", Build.MODEL);
        obj.put("T01", Build.MANUFACTURER);
        obj.put("T03", "Android");
        obj.put("T04", Build.VERSION.RELEASE);
        obj.put("T06", String.valueOf(this.versionName) + "(" + this.versionCode + ")");
        obj.put("T05", this.appName);
        obj.put("openSdk", EcgOpenApiHelper.getOsdkVer());
        obj.put("T07", String.valueOf(TestCallEcgActivity.ECG_getVersion()));
        this.deviceInfoBytes = MapXmlHelper.toBytes(obj);
    }
    
    /**
     * Reads the permissions the manifest requests (flag 4096 is GET_PERMISSIONS) and returns true
     * only when all six below are listed. It checks declaration, not whether the user granted them
     * at run time. A package that cannot be found, or a manifest with no permissions, gives false.
     */
    final boolean hasRequiredPermissions() {
        final String packageName = this.packageName;
        final PackageManager packageManager = this.context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 4096);
        }
        catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            packageInfo = null;
        }
        if (packageInfo == null) {
            return false;
        }
        final String[] requestedPermissions = packageInfo.requestedPermissions;
        if (requestedPermissions == null) {
            return false;
        }
        final ArrayList<String> list = new ArrayList<String>();
        for (final String s2 : requestedPermissions) {
            list.add(s2);
        }
        if (!list.contains("android.permission.ACCESS_NETWORK_STATE")) {
            return false;
        }
        if (!list.contains("android.permission.ACCESS_WIFI_STATE")) {
            return false;
        }
        if (!list.contains("android.permission.INTERNET")) {
            return false;
        }
        if (!list.contains("android.permission.MOUNT_UNMOUNT_FILESYSTEMS")) {
            return false;
        }
        if (!list.contains("android.permission.READ_PHONE_STATE")) {
            return false;
        }
        if (!list.contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
            return false;
        }
        return true;
    }
    
    /**
     * The same map loadAppInfo builds, returned as a map instead of serialized.
     */
    private HashMap buildDeviceInfo() {
        final HashMap<String, String> obj = new HashMap<String, String>();
        obj.put("T02", Build.MODEL);
        obj.put("T01", Build.MANUFACTURER);
        obj.put("T03", "Android");
        obj.put("T04", Build.VERSION.RELEASE);
        obj.put("T06", String.valueOf(this.versionName) + "(" + this.versionCode + ")");
        obj.put("T05", this.appName);
        obj.put("openSdk", EcgOpenApiHelper.getOsdkVer());
        obj.put("T07", String.valueOf(TestCallEcgActivity.ECG_getVersion()));
        return obj;
    }
    
    /**
     * Stops any running uploader. Unless the token is "1", it then starts a new one on a thread
     * named upload and creates the repair worker if none exists. With token "1", the old uploader
     * stays stopped in the field and nothing replaces it.
     */
    private void startUploader() {
        if (this.uploader != null) {
            this.uploader.stop();
        }
        if (!"1".equals(this.settings.getToken())) {
            this.uploader = new Uploader(this.storagePath, this.db, this.apiClient, this.settings, this.uploadListener);
            final Uploader uploader = this.uploader;
            if (!uploader.running.get()) {
                uploader.running.set(true);
                uploader.thread = new Thread(uploader.task, "upload");
                uploader.thread.start();
            }
            if (!this.syncStarted.get()) {
                this.syncTask = new RepairWorker(this.storagePath, this.db, this.settings);
                this.syncStarted.set(true);
            }
            return;
        }
    }
    
    /**
     * Packs the open id with the app credentials, app version and device details into a request
     * for the uploader and loginOnline; returns null before initialization. The device id comes
     * from TelephonyManager, which needs READ_PHONE_STATE.
     */
    private UserRequest buildUserRequest(final String s) {
        if (!this.initialized) {
            return null;
        }
        final UserRequest userRequest = new UserRequest();
        userRequest.openId = s;
        userRequest.appKey = this.appKey;
        userRequest.packageName = this.packageName;
        userRequest.appToken = this.appToken;
        userRequest.appId = this.appId;
        userRequest.clientType = "9";
        userRequest.clientVersion = String.valueOf(this.versionName) + "(" + this.versionCode + ")";
        userRequest.manufacturer = Build.MANUFACTURER;
        userRequest.model = Build.MODEL;
        userRequest.osVersion = Build.VERSION.RELEASE;
        userRequest.osType = "1";
        userRequest.sdkVersion = EcgOpenApiHelper.getOsdkVer();
        userRequest.imei = ((TelephonyManager)this.context.getSystemService("phone")).getDeviceId();
        return userRequest;
    }
    
    /**
     * Creates the repair worker once; syncStarted keeps a repeated call from building another.
     */
    private void startSyncTask() {
        if (this.syncStarted.get()) {
            return;
        }
        this.syncTask = new RepairWorker(this.storagePath, this.db, this.settings);
        this.syncStarted.set(true);
    }
    
    private boolean hasUsbHost() {
        return this.context.getPackageManager().hasSystemFeature("android.hardware.usb.host");
    }
    
    private Context getContext() {
        return this.context;
    }
    
    /**
     * Stores the app credentials and callback (s is appId, s2 appKey, s3 appToken, s4 appSign),
     * builds the local state once and restarts the uploader. With a network, it also empties the
     * token so the next startRecord validates again. Repeat calls refresh the credentials and the
     * uploader without rebuilding state, and after destroy nothing happens.
     */
    void initialize(final Context context, final String s, final String s2, final String s3, final String s4, final EcgOpenApiCallback.OsdkCallback osdkCallback, final String packageName) {
        if (destroyed.get()) {
            return;
        }
        this.context = context.getApplicationContext();
        // Only test mode may override the package name. Otherwise it is the app's own name, which
        // also names the storage folder.
        this.packageName = (EcgSdk.isTestMode && !TextUtils.isEmpty((CharSequence)packageName)) ? packageName : this.context.getPackageName();
        this.appKey = s2;
        this.appToken = s3;
        this.appSign = s4;
        this.appId = s;
        this.osdkCallback = osdkCallback;
        final Context j = this.getContext();
        final EcgSdk ecgSdk = this;
        // Runs the same steps as initCore, with the storage folder set up inline.
        if (!ecgSdk.initialized) {
            ecgSdk.deviceManager = EcgManager.getInstance();
            ecgSdk.deviceManager.context = j.getApplicationContext();
            ecgSdk.deviceManager.setWorkMode(400000);
            ecgSdk.core = EcgManager.getCore();
            ecgSdk.core.handler = ecgSdk.handler;
            ecgSdk.core.device.setHandler(ecgSdk.handler);
            final CollectorManager core = ecgSdk.core;
            final BufferedDataReader.ListenerHub deviceListener = ecgSdk.deviceListener;
            final BufferedDataReader recorder = core.recorder.sampler;
            recorder.setAllListeners(deviceListener);
            final CollectorManager core2 = ecgSdk.core;
            final RecordListener recordListener = ecgSdk.recordListener;
            final Recorder recorder2 = core2.recorder;
            recorder2.listener = recordListener;
            if (recorder2.writer != null) {
                recorder2.writer.setListener(recordListener);
            }
            ecgSdk.permissionsGranted.set(ecgSdk.hasRequiredPermissions());
            ecgSdk.settings = new UserSession(ecgSdk.context);
            ecgSdk.apiClient = new RequestSender(ecgSdk.apiConfig);
            // External storage is used when mounted, else the app cache dir; for package pkg.a on
            // mounted storage the folder ends in /cardiosdk/osdk/pkg.a.
            if ("mounted".equals(Environment.getExternalStorageState())) {
                ecgSdk.storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            else {
                ecgSdk.storagePath = ecgSdk.context.getCacheDir().getAbsolutePath();
            }
            ecgSdk.storagePath = String.valueOf(ecgSdk.storagePath) + "/cardiosdk/osdk/" + ecgSdk.packageName;
            final String storagePath = ecgSdk.storagePath;
            File file;
            if (!(file = new File(storagePath)).exists()) file.mkdirs();
            if (EcgSdk.useCustomStorage) {
                ecgSdk.db = new RecordDatabase(ecgSdk.context, ecgSdk.storagePath);
            }
            else {
                ecgSdk.db = new RecordDatabase(ecgSdk.context);
            }
            ecgSdk.resetPendingRecords();
            ecgSdk.loadAppInfo();
            ecgSdk.trimOldRecords();
            ecgSdk.initialized = true;
        }
        final EcgSdk ecgSdk2 = this;
        if (ecgSdk2.uploader != null) {
            ecgSdk2.uploader.stop();
        }
        if (!"1".equals(ecgSdk2.settings.getToken())) {
            ecgSdk2.uploader = new Uploader(ecgSdk2.storagePath, ecgSdk2.db, ecgSdk2.apiClient, ecgSdk2.settings, ecgSdk2.uploadListener);
            final Uploader uploader = ecgSdk2.uploader;
            if (!uploader.running.get()) {
                uploader.running.set(true);
                uploader.thread = new Thread(uploader.task, "upload");
                uploader.thread.start();
            }
            if (!ecgSdk2.syncStarted.get()) {
                ecgSdk2.syncTask = new RepairWorker(ecgSdk2.storagePath, ecgSdk2.db, ecgSdk2.settings);
                ecgSdk2.syncStarted.set(true);
            }
        }
        // An empty token sends the next startRecord through server validation again.
        if (this.isNetworkConnected()) {
            this.settings.saveToken("");
        }
    }
    
    private String getAppVersionString() {
        return String.valueOf(this.versionName) + "(" + this.versionCode + ")";
    }
    
    /**
     * Returns the model string the collector reports, or null until the device is ready; the
     * organisation check also sends it as deviceSn.
     */
    public final String getDeviceMac() {
        if (this.deviceReady.get()) {
            return this.core.device.getDeviceModel();
        }
        return null;
    }
    
    /**
     * Returns the collector device's channelCount, which connectBluetooth compares with 100000.
     */
    int getDeviceType() {
        return this.core.device.channelCount;
    }
    
    /**
     * Sets the input level from the default DeviceConfig's index and reloads the recorder
     * configuration.
     */
    private static void initDeviceLibrary() throws Exception {
        EcgManager.setInputLevel(DeviceConfig.getDefault().index);
        CollectorManager.getInstance().recorder.config.reloadConfig();
    }
    
    private void disconnectDevice() throws IOException {
        this.core.stopCollection();
    }
    
    /**
     * Stops the uploader, the repair worker, any record and the collection, then sets destroyed.
     * It is synchronized like beginRecord and stopRecord, so it waits for them to return.
     */
    public final synchronized void destroy() throws IOException {
        if (this.uploader != null) {
            this.uploader.stop();
        }
        if (this.syncTask != null) {
            this.syncTask.stop();
        }
        stopRecord();
        this.core.stopCollection();
        this.destroyed.set(true);
    }
    
    /**
     * Stops the shared manager only while the SDK is not destroyed.
     */
    private void shutdownDeviceLibrary() throws IOException {
        if (this.destroyed.get()) {
            return;
        }
        EcgManager.stopSdk();
    }
    
    private TestCallEcgActivity.PowerLineFrequency getSampleRateSetting() {
        return this.settings.getFilterMode();
    }
    
    private boolean isSampleRate50Hz() {
        return this.settings.getFilterMode() == TestCallEcgActivity.PowerLineFrequency._50HZ;
    }
    
    /**
     * Maps true to the 50 Hz filter and false to none, through setPowerLineFrequency.
     */
    void setUse50Hz(final boolean b) {
        if (b) {
            this.setPowerLineFrequency(TestCallEcgActivity.PowerLineFrequency._50HZ);
            return;
        }
        this.setPowerLineFrequency(TestCallEcgActivity.PowerLineFrequency.NO);
    }
    
    public final void setDeviceGain(final int workMode) {
        this.deviceManager.setWorkMode(workMode);
    }
    
    /**
     * Stores the address on the manager and connects only when the address is non-empty and the
     * shared device is an EcgBluetoothDevice with type 100000. In every other case the call does
     * nothing and no callback tells the caller. n is passed to connect unchanged.
     */
    void connectBluetooth(final String s, final int n) {
        final EcgManager deviceManager = this.deviceManager;
        deviceManager.macAddress = s;
        new StringBuilder("---connectBluetooth--- mac:").append(deviceManager.macAddress).append(",type:").append(deviceManager.connectType);
        if (deviceManager.macAddress != null && !deviceManager.macAddress.equals("")) {
            final DeviceBase device = CollectorManager.getInstance().device;
            switch (device.channelCount) {
                // 100000 is the bluetooth device type
                case 100000: {
                    if (device instanceof EcgBluetoothDevice) {
                        ((EcgBluetoothDevice)device).connect(deviceManager.macAddress, n);
                        return;
                    }
                    break;
                }
            }
        }
    }
    
    public final boolean isDeviceConnected() {
        return this.core.device.isConnected();
    }
    
    /**
     * Points the collector's own sampler at the configuration buffer and starts it; that sampler's
     * listener is deviceListener, which ignores every event.
     */
    void startDataCollect() {
        final Recorder recorder = this.core.recorder;
        recorder.sampler.setSource(recorder.config.buffer);
        recorder.sampler.start();
    }
    
    /** Starts the display sampler when the device is ready; false when it is not. */
    final boolean play() {
        if (!this.deviceReady.get()) {
            return false;
        }
        this.startDataCollect();
        return true;
    }
    
    private void disconnectCore() {
        this.core.reset();
    }
    
    /**
     * Builds a new scanner on the manager's context on each call and routes its events to the
     * given callback through scanListener. The other Bluetooth helpers act on this scanner, so
     * they need this call first.
     */
    BluetoothScanner createBluetoothScanner(final EcgOpenApiCallback.BluetoothCallback bluetoothCallback) {
        this.bluetoothScanner = new BluetoothScanner(this.deviceManager.context);
        this.bluetoothScanner.listener = this.scanListener;
        this.bluetoothCallback = bluetoothCallback;
        return this.bluetoothScanner;
    }
    
    private boolean isBluetoothScanning() {
        return this.bluetoothScanner.isRunning();
    }
    
    /**
     * Asks the adapter to turn Bluetooth on when an adapter exists; it does not wait for the
     * result.
     */
    private void enableBluetooth() {
        if (this.bluetoothScanner.adapter != null) {
            this.bluetoothScanner.adapter.enable();
        }
    }
    
    private void startBluetoothScan() {
        this.bluetoothScanner.startDiscovery();
    }
    
    private void stopBluetoothScan() {
        this.bluetoothScanner.stopDiscovery();
    }
    
    /**
     * Reads an asset file into memory, stops the plug-in device, parses the bytes into a
     * SignalRecord and installs it as the device's playback session.
     */
    private void loadCalibrationFile(final String s) throws UnknowFileException, UnknowVersionException, IOException {
        final EcgManager deviceManager = this.deviceManager;
        final InputStream open = deviceManager.context.getAssets().open(s);
        final byte[] array = new byte[open.available()];
        open.read(array);
        final EcgPlugInDevice ecgData = deviceManager.ecgData;
        final RecordFacade device = ecgData.device;
        // The device is stopped before its session is replaced.
        device.stop();
        final PlaybackSession playback = new PlaybackSession();
        final SignalRecord record = new SignalRecord();
        if (record.fileName == null || !record.fileName.equals(s)) {
            record.reset();
            record.data = new EcgReader();
            record.data.openBytes(array);
            record.fileName = s;
            record.parse();
        }
        playback.record = record;
        device.session = playback;
        ecgData.getChannelCount();
    }
    
    /**
     * Saves the filter mode, passes it to the manager and reloads the recorder settings. core must
     * exist, so call this only after initialization.
     */
    final void setPowerLineFrequency(final TestCallEcgActivity.PowerLineFrequency powerLineFrequency) {
        this.settings.setFilterMode(powerLineFrequency);
        this.deviceManager.deviceType = powerLineFrequency;
        this.core.recorder.config.loadSettings();
    }
    
    private void stopCollecting() {
        this.core.recorder.config.loadSettings();
    }
    
    private boolean isLoggedIn() {
        return this.loggedIn.get();
    }
    
    /**
     * Checks initialization, wraps the callback so loggedIn follows the result, and logs in on a
     * thread named login when online. Offline, it succeeds only if the saved user record has the
     * same open id, and otherwise fails with no network. The init failure goes to the raw
     * callback, so loggedIn is left unchanged in that case.
     */
    void login(final String s, final EcgOpenApiCallback.LoginCallback loginCallback) {
        if (!this.initialized || this.destroyed.get()) {
            loginCallback.loginFailed(EcgOpenApiCallback.LOGIN_FAIL_MSG.LOGIN_FAIL_OSDK_INIT_ERROR);
            return;
        }
        final LoginCallbackWrapper loginCallbackWrapper = new LoginCallbackWrapper(this, loginCallback);
        if (TextUtils.isEmpty((CharSequence)s)) {
            loginCallbackWrapper.loginFailed(EcgOpenApiCallback.LOGIN_FAIL_MSG.LOGIN_FAIL_NO_OPENID);
            return;
        }
        if (this.isNetworkConnected()) {
            new Thread(new LoginTask(this, s, loginCallbackWrapper), "login").start();
            return;
        }
        if (this.checkLocalLogin(s)) {
            loginCallbackWrapper.loginOk();
            return;
        }
        loginCallbackWrapper.loginFailed(EcgOpenApiCallback.LOGIN_FAIL_MSG.LOGIN_FAIL_NO_NET);
    }
    
    /**
     * Runs on the login thread, in this order: network, SDK version, user validation. A missing
     * server answer at either check falls back to the saved user record. A refusal from the user
     * check clears the settings.
     */
    private synchronized void loginOnline(final String s, final EcgOpenApiCallback.LoginCallback loginCallback) {
        if (!this.isNetworkConnected()) {
            loginCallback.loginFailed(EcgOpenApiCallback.LOGIN_FAIL_MSG.LOGIN_FAIL_NO_NET);
            return;
        }
        final int validateSdkVersion = this.validateSdkVersion();
        if (validateSdkVersion == -1) {
            loginCallback.loginFailed(EcgOpenApiCallback.LOGIN_FAIL_MSG.SYS_LOW_VERSION);
            return;
        }
        if (validateSdkVersion == 0) {
            if (this.checkLocalLogin(s)) {
                loginCallback.loginOk();
                return;
            }
            loginCallback.loginFailed(EcgOpenApiCallback.LOGIN_FAIL_MSG.LOGIN_FAIL_NO_RESPOND);
            return;
        }
        final UserRequest userRequest = this.buildUserRequest(s);
        final ValidateUserRequest validateUserRequest = new ValidateUserRequest();
        final UserAccountResponse validateUserResponse = new UserAccountResponse(new ResponseParser());
        final String appKey = userRequest.appKey;
        final String appId = userRequest.appId;
        validateUserRequest.setParams(userRequest.openId, appKey, appId, userRequest.packageName);
        // Transport errors are only printed; the response's status code then decides which path
        // follows.
        try {
            this.apiClient.execute(validateUserRequest, validateUserResponse);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (EcgSdk.debugLog) {
            new StringBuilder("login---logResultString").append(validateUserResponse.toString());
        }
        if (validateUserResponse.getStatusCode() == 200) {
            if (EcgSdk.debugLog) {
                new StringBuilder("login--- code:").append(validateUserResponse.isSuccess()).append(",codeValue:").append(validateUserResponse.status);
            }
            if (validateUserResponse.checkResult()) {
                // Saves the open id, user id, login time in milliseconds and account; the other
                // four fields are stored empty.
                final String s2 = Long.valueOf(System.currentTimeMillis()).toString();
                this.settings.saveUserRecord(s, validateUserResponse.userId, s2, "", "", "", "", validateUserResponse.userAccount);
                loginCallback.loginOk();
                return;
            }
            // Maps the server status to a failure reason; statuses not listed, such as 1002 or
            // 1003, stay SYS_0.
            EcgOpenApiCallback.LOGIN_FAIL_MSG login_FAIL_MSG = EcgOpenApiCallback.LOGIN_FAIL_MSG.SYS_0;
            switch (validateUserResponse.status) {
                case 0: {
                    login_FAIL_MSG = EcgOpenApiCallback.LOGIN_FAIL_MSG.SYS_0;
                    break;
                }
                case 1004: {
                    login_FAIL_MSG = EcgOpenApiCallback.LOGIN_FAIL_MSG.LOGIN_FAIL_UNAUTHORIZED;
                    break;
                }
                case 1005: {
                    login_FAIL_MSG = EcgOpenApiCallback.LOGIN_FAIL_MSG.LOGIN_FAIL_ACCOUNT_FROZEN;
                    break;
                }
                case 1006: {
                    login_FAIL_MSG = EcgOpenApiCallback.LOGIN_FAIL_MSG.LOGIN_FAIL_NO_USER;
                    break;
                }
                case 1000:
                case 1001:
                case 1007: {
                    login_FAIL_MSG = EcgOpenApiCallback.LOGIN_FAIL_MSG.SYS_APP_ID_ERROR;
                    break;
                }
                case 1008: {
                    login_FAIL_MSG = EcgOpenApiCallback.LOGIN_FAIL_MSG.LOGIN_FAIL_PACKAGE_NAME_MISMATCH;
                    break;
                }
            }
            this.settings.clear();
            loginCallback.loginFailed(login_FAIL_MSG);
        }
        else {
            if (this.checkLocalLogin(s)) {
                loginCallback.loginOk();
                return;
            }
            loginCallback.loginFailed(EcgOpenApiCallback.LOGIN_FAIL_MSG.LOGIN_FAIL_NO_RESPOND);
        }
    }
    
    /**
     * The offline login rule: true when the saved user record's open id equals the given one.
     */
    final boolean checkLocalLogin(final String s) {
        return this.settings.getUserRecord().openId.equals(s);
    }
    
    /** Returns 1 if the SDK version is accepted, -1 if it is too old, 0 if the server gave no answer. */
    private int validateSdkVersion() {
        final SdkValidateRequest sdkValidateRequest = new SdkValidateRequest();
        final VersionResponse versionResponse = new VersionResponse(new ResponseParser());
        try {
            this.apiClient.execute(sdkValidateRequest, versionResponse);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (versionResponse.getStatusCode() == 200) {
            if (versionResponse.checkResult()) {
                return 1;
            }
            return -1;
        }
        return 0;
    }
    
    /**
     * Resolves the stored token and calls startRecord again, which now finds the token non-empty
     * and acts on it. Online, a thread named validateSDK checks the SDK version and the
     * organisation; offline, the token becomes "0100" at once. Tokens beginning with 0 become
     * start failures. "1" lets recording run without login or upload, and "2" records under the
     * logged-in user.
     */
    private synchronized void validateAndStartRecord(final EcgOpenApiHelper.RECORD_MODE record_MODE, final EcgOpenApiCallback.RecordCallback recordCallback) {
        if (this.isNetworkConnected()) {
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    // Only a clear rejection stops here; a version check with no answer (0) still
                    // goes on to the organisation check.
                    if (EcgSdk.this.validateSdkVersion() == -1) {
                        EcgSdk.this.settings.saveToken("0200");
                        EcgSdk.this.startRecord(record_MODE, recordCallback);
                        return;
                    }
                    final OrgCheckRequest orgCheckRequest = new OrgCheckRequest();
                    final ValidateTypeResponse validateTypeResponse = new ValidateTypeResponse(new ResponseParser());
                    final String packageName = EcgSdk.this.packageName;
                    final String appKey = EcgSdk.this.appKey;
                    final String appId = EcgSdk.this.appId;
                    final String deviceSn = EcgSdk.this.getDeviceMac();
                    // The request fields are filled only when package name, app key and app id are
                    // all non-empty; appId carries the app key and appOrgId the app id. Otherwise
                    // the request is sent as constructed.
                    if (!StringUtils.isEmpty(packageName) && !StringUtils.isEmpty(appKey) && !StringUtils.isEmpty(appId)) {
                        orgCheckRequest.appTypeName = packageName;
                        orgCheckRequest.appId = appKey;
                        orgCheckRequest.appOrgId = appId;
                        orgCheckRequest.deviceSn = deviceSn;
                    }
                    try {
                        EcgSdk.this.apiClient.execute(orgCheckRequest, validateTypeResponse);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Status 200 stores validateType when it is "1" or "2", and "0" otherwise. 902
                    // and 903 store "0902" and "0903", and 904 stores "2". Any other status, or no
                    // 200 answer, stores "0". So status 904 lets a logged-in user start recording.
                    if (validateTypeResponse.getStatusCode() == 200) {
                        switch (validateTypeResponse.status) {
                            case 200: {
                                if ("1".equals(validateTypeResponse.validateType)) {
                                    EcgSdk.this.settings.saveToken("1");
                                    break;
                                }
                                if ("2".equals(validateTypeResponse.validateType)) {
                                    EcgSdk.this.settings.saveToken("2");
                                    break;
                                }
                                EcgSdk.this.settings.saveToken("0");
                                break;
                            }
                            case 902: {
                                EcgSdk.this.settings.saveToken("0902");
                                break;
                            }
                            case 903: {
                                EcgSdk.this.settings.saveToken("0903");
                                break;
                            }
                            case 904: {
                                EcgSdk.this.settings.saveToken("2");
                                break;
                            }
                            default: {
                                EcgSdk.this.settings.saveToken("0");
                                break;
                            }
                        }
                    }
                    else {
                        EcgSdk.this.settings.saveToken("0");
                    }
                    // startRecord runs again on this worker thread, so its failure callbacks come
                    // off the caller's thread.
                    EcgSdk.this.startRecord(record_MODE, recordCallback);
                }
            }, "validateSDK").start();
            return;
        }
        // Offline with an empty token: the call below reports
        // RECORD_FAIL_VALIDATE_SDK_FAILED_NETWORK_UNAVAILABLE and empties the token again, so the
        // next start retries validation.
        this.settings.saveToken("0100");
        this.startRecord(record_MODE, recordCallback);
    }
    
    /**
     * Hands a non-empty user record to the uploader under its lock; null or empty records are
     * ignored.
     */
    private void setUploadInfo(final UploadInfo uploadInfo) {
        final Uploader uploader = this.uploader;
        if (uploadInfo == null || uploadInfo.isEmpty()) {
            return;
        }
        synchronized (uploader.lock) {
            uploader.uploadInfo = uploadInfo;
        }
    }
    
    /**
     * Runs its checks in a fixed order: token, destroyed, initialized, a record already running,
     * login (skipped for token "1"), device ready. Each failure calls startFailed. Past the
     * checks, a thread named startRecord stops acquisition and calls beginRecord if the device
     * still reports a connection.
     */
    public final void startRecord(final EcgOpenApiHelper.RECORD_MODE record_MODE, final EcgOpenApiCallback.RecordCallback recordCallback) {
        if (TextUtils.isEmpty((CharSequence)this.settings.getToken())) {
            this.validateAndStartRecord(record_MODE, recordCallback);
            return;
        }
        // Tokens starting with "0" are validation failures stored by validateAndStartRecord
        if (this.settings.getToken().startsWith("0")) {
            if ("0200".equals(this.settings.getToken())) {
                recordCallback.startFailed(EcgOpenApiCallback.RECORD_FAIL_MSG.RECORD_FAIL_LOW_VERSION);
            }
            else if ("0100".equals(this.settings.getToken())) {
                recordCallback.startFailed(EcgOpenApiCallback.RECORD_FAIL_MSG.RECORD_FAIL_VALIDATE_SDK_FAILED_NETWORK_UNAVAILABLE);
            }
            else {
                if ("0902".equals(this.settings.getToken())) {
                    recordCallback.startFailed(EcgOpenApiCallback.RECORD_FAIL_MSG.RECORD_FAIL_VALIDATE_SDK_FAILED_ACCOUNT_FROZEN);
                }
                else if ("0903".equals(this.settings.getToken())) {
                    recordCallback.startFailed(EcgOpenApiCallback.RECORD_FAIL_MSG.RECORD_FAIL_VALIDATE_SDK_FAILED_PACKAGE_NAME_MISMATCH);
                }
                else {
                    recordCallback.startFailed(EcgOpenApiCallback.RECORD_FAIL_MSG.RECORD_FAIL_VALIDATE_SDK_FAILED);
                }
            }
            // Emptied after any failure token, so each failure is reported once and the next start
            // validates again.
            this.settings.saveToken("");
            return;
        }
        if (this.destroyed.get()) {
            recordCallback.startFailed(EcgOpenApiCallback.RECORD_FAIL_MSG.RECORD_FAIL_OSDK_INIT_ERROR);
            return;
        }
        if (!this.initialized) {
            recordCallback.startFailed(EcgOpenApiCallback.RECORD_FAIL_MSG.RECORD_FAIL_OSDK_INIT_ERROR);
            return;
        }
        if (this.recording.get()) {
            recordCallback.startFailed(EcgOpenApiCallback.RECORD_FAIL_MSG.RECORD_FAIL_A_RECORD_RUNNING);
            return;
        }
        // Token "1" is the only one that skips the login requirement.
        if (!"1".equals(this.settings.getToken()) && !this.loggedIn.get()) {
            recordCallback.startFailed(EcgOpenApiCallback.RECORD_FAIL_MSG.RECORD_FAIL_NOT_LOGIN);
            return;
        }
        if (!this.deviceReady.get()) {
            recordCallback.startFailed(EcgOpenApiCallback.RECORD_FAIL_MSG.RECORD_FAIL_DEVICE_NOT_READY);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public final void run() {
                EcgSdk.this.core.device.stopAcquisition();
                if (EcgSdk.this.core.device.isConnected()) {
                    try {
                        EcgSdk.this.beginRecord(record_MODE, recordCallback);
                        return;
                    }
                    catch (IllegalArgumentException illegalArgumentException) {
                        illegalArgumentException.printStackTrace();
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        return;
                    }
                }
                recordCallback.startFailed(EcgOpenApiCallback.RECORD_FAIL_MSG.RECORD_FAIL_DEVICE_NO_RESPOND);
            }
        }, "startRecord").start();
        // The repair worker stops as soon as the thread is launched and syncStarted is cleared, so
        // the next initialize can create a new worker.
        if (this.syncStarted.get() && this.syncTask != null) {
            this.syncTask.stop();
            this.syncStarted.set(false);
        }
    }
    
    /**
     * Rechecks recording under the lock, because startRecord checked on another thread without it.
     * Creates the database entry and checks the header inputs. Then it wires a new display reader
     * to the six forwarding listeners, starts a new SignalRecorder on the same configuration
     * buffer, and starts the config with the entry id and storage folder.
     */
    private synchronized void beginRecord(final EcgOpenApiHelper.RECORD_MODE recordMode, final EcgOpenApiCallback.RecordCallback recordCallback) throws IllegalArgumentException, IOException {
        if (this.recording.get()) {
            recordCallback.startFailed(EcgOpenApiCallback.RECORD_FAIL_MSG.RECORD_FAIL_A_RECORD_RUNNING);
            return;
        }
        this.recordCallback = recordCallback;
        this.recordMode = recordMode;
        final UploadInfo userRecord = this.settings.getUserRecord();
        // Token "1" records under user 0, which needs no login; other tokens use the saved user
        // record.
        this.userId = ("1".equals(this.settings.getToken()) ? "0" : userRecord.userId);
        final RecordEntry entry = this.createRecordEntry(System.currentTimeMillis(), this.userId);
        // The id returned by insert must parse as a long; config.start below receives it.
        final long value = Long.valueOf(entry.id);
        final RecordHeader2 header = this.createRecordHeader(this.userId);
        // Null when the device info bytes, device id or user id is missing, and the start then
        // fails with RECORD_FAIL_PARAMETER.
        if (header == null) {
            recordCallback.startFailed(EcgOpenApiCallback.RECORD_FAIL_MSG.RECORD_FAIL_PARAMETER);
            return;
        }
        // Counters restart for this record; recordActive stays false until onRecordStarted.
        this.resetCounters();
        this.recorder = new BufferedDataReader();
        this.recorder.levelListener = this.heartRateListener;
        this.recorder.pcmListener = this.ecgListener;
        this.recorder.rangeListener = this.rrListener;
        this.recorder.cycleListener = this.statusListener;
        this.recorder.keyListener = this.batteryListener;
        this.recorder.accelListener = this.accelListener;
        final CollectorManager core = this.core;
        final BufferedDataReader recorder = this.recorder;
        if (recorder != null) {
            final Recorder recorder2 = core.recorder;
            recorder.setSource(recorder2.config.buffer);
            recorder.start();
        }
        final CollectorManager core2 = this.core;
        final String storagePath = this.storagePath;
        final Recorder recorder3 = core2.recorder;
        // A writer left from an earlier record is stopped before a new one replaces it.
        if (recorder3.writer != null) {
            recorder3.stopRecording();
        }
        recorder3.writer = new SignalRecorder();
        recorder3.writer.setSource(recorder3.config.buffer);
        recorder3.writer.setListener(recorder3.listener);
        recorder3.writer.start();
        recorder3.config.loadSettings();
        recorder3.config.start(value, storagePath);
        this.recording.set(true);
    }
    
    /**
     * Builds a pending entry with placeholder id "0", zero duration and count, state 10 and the
     * device id as serial, and returns what insert gives back. The start time is formatted by
     * TimeFormatter from its decimal string.
     */
    private RecordEntry createRecordEntry(final long time, final String userId) {
        final RecordEntry recordEntry = new RecordEntry();
        recordEntry.id = "0";
        recordEntry.startTime = TimeFormatter.format(new StringBuilder(String.valueOf(time)).toString());
        recordEntry.userId = userId;
        recordEntry.duration = "0";
        recordEntry.sampleCount = "0";
        recordEntry.state = 10;
        recordEntry.serial = this.deviceManager.deviceId;
        final RecordEntry insert = this.db.insert(recordEntry);
        return insert;
    }
    
    /**
     * Fills the writer's header: name is the device id, description the storage folder, offset the
     * numeric user id, payload the device info bytes. Returns null if any of those three inputs is
     * missing, and a non-numeric user id throws NumberFormatException.
     */
    private RecordHeader2 createRecordHeader(final String userId) {
        if (this.deviceInfoBytes == null) {
            return null;
        }
        String deviceId;
        if (TextUtils.isEmpty((CharSequence)(deviceId = this.deviceManager.deviceId))) {
            return null;
        }
        if (TextUtils.isEmpty((CharSequence)userId)) {
            return null;
        }
        final RecordHeader2 recordHeader2 = new RecordHeader2();
        recordHeader2.name = deviceId;
        recordHeader2.description = this.storagePath;
        recordHeader2.offset = Long.parseLong(userId);
        recordHeader2.payload = this.deviceInfoBytes;
        return recordHeader2;
    }
    
    private void resetCounters() {
        this.totalSamples = 0;
        this.samplesInSecond = 0;
        this.elapsedSeconds = 0;
    }
    
    /**
     * Record clock, driven by ECG blocks while recordActive is set. samplesInSecond must exceed
     * ecgSampleRate, so with 500 the tick comes on the 501st call: the counter resets to 0,
     * elapsedSeconds rises by one and recordTime reports it. Reaching the mode's limit calls
     * finishRecord; mode 60 ends on the 60th tick.
     */
    private void onSecondTick() {
        if (!this.recordActive.get()) {
            return;
        }
        ++this.totalSamples;
        ++this.samplesInSecond;
        if (this.samplesInSecond > this.ecgSampleRate) {
            this.samplesInSecond = 0;
            ++this.elapsedSeconds;
            final int elapsedSeconds = this.elapsedSeconds;
            if (this.recordCallback != null) {
                this.recordCallback.recordTime(elapsedSeconds);
            }
            boolean b = false;
            // Uses the same limits as isRecordTimeReached; any mode not listed never ends by time.
            switch (this.recordMode) {
                default: {
                    b = false;
                    break;
                }
                case RECORD_MODE_30: {
                    if (elapsedSeconds >= 30) {
                        b = true;
                        break;
                    }
                    break;
                }
                case RECORD_MODE_60: {
                    if (elapsedSeconds >= 60) {
                        b = true;
                        break;
                    }
                    break;
                }
                case RECORD_MODE_600: {
                    if (elapsedSeconds >= 600) {
                        b = true;
                        break;
                    }
                    break;
                }
                case RECORD_MODE_1800: {
                    if (elapsedSeconds >= 1800) {
                        b = true;
                        break;
                    }
                    break;
                }
                case RECORD_MODE_3600: {
                    // the hour mode stops at 3540 seconds
                    if (elapsedSeconds >= 3540) {
                        b = true;
                        break;
                    }
                    break;
                }
            }
            if (b) {
                try {
                    this.finishRecord();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Clears recordActive before stopping, so ticks that arrive while stopRecord runs return at
     * once and each record is stopped once.
     */
    private synchronized void finishRecord() throws IOException {
        if (!this.recordActive.get()) {
            return;
        }
        this.recordActive.set(false);
        this.stopRecord();
    }
    
    /**
     * Stops and drops the display reader. If recording, it also stops the file writer and then
     * stops acquisition on a separate thread. recording stays true until the writer reports
     * onRecordFinished, and with no record running only the reader is cleared.
     */
    public final synchronized void stopRecord() throws IOException {
        if (this.recorder != null) {
            this.recorder.stop();
        }
        this.recorder = null;
        if (this.recording.get()) {
            this.core.recorder.stopRecording();
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    EcgSdk.this.core.device.stopAcquisition();
                }
            }).start();
        }
    }
    
    private String getStoragePath() {
        return this.storagePath;
    }
    
    /**
     * Builds the storage folder from packageName and creates it if missing. packageName must be
     * set first, or the folder ends in "null".
     */
    private void initStoragePath() {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            this.storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        else {
            this.storagePath = this.context.getCacheDir().getAbsolutePath();
        }
        this.storagePath = String.valueOf(this.storagePath) + "/cardiosdk/osdk/" + this.packageName;
        final String storagePath = this.storagePath;
        File file;
        if (!(file = new File(storagePath)).exists()) {
            file.mkdirs();
        }
    }
    
    /**
     * Rejects a negative weight, age or height, an uninitialized or destroyed SDK, and a missing
     * network on the caller's thread, then registers on a thread named register.
     */
    void register(final UserInfo userInfo, final EcgOpenApiCallback.RegisterCallback registerCallback) {
        if (userInfo.weight < 0 || userInfo.age < 0 || userInfo.height < 0) {
            registerCallback.registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_USER_INFO_ERROR);
            return;
        }
        if (!this.initialized) {
            registerCallback.registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_OSDK_INIT_ERROR);
            return;
        }
        if (this.destroyed.get()) {
            registerCallback.registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_OSDK_INIT_ERROR);
            return;
        }
        if (!this.isNetworkConnected()) {
            registerCallback.registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_NO_NET);
            return;
        }
        new Thread(new RegisterTask(this, userInfo, registerCallback), "register").start();
    }
    
    /**
     * Requires all eight of user name, open id, app key, app name, app id, app sign, package name
     * and real name. It then checks field lengths and formats and the SDK version, and only then
     * sends the request. Unlike login, a missing server answer fails with no respond, with no
     * local fallback.
     */
    private synchronized void registerUser(final UserInfo userInfo, final EcgOpenApiCallback.RegisterCallback registerCallback) {
        if (!this.isNetworkConnected()) {
            registerCallback.registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_NO_NET);
            return;
        }
        String phone;
        // A null phone becomes an empty string before it is normalized.
        if (userInfo.phone == null) {
            phone = "";
        }
        else {
            phone = userInfo.phone;
        }
        phone = StringUtils.normalizePhone(phone);
        final String appSign = this.appSign;
        final RegisterUserRequest registerUserRequest = new RegisterUserRequest();
        final String appKey = this.appKey;
        final String appId = this.appId;
        final String userName = userInfo.userName;
        final String openId = userInfo.openId;
        final String appName = this.appName;
        final String realName = userInfo.realName;
        final String packageName = this.packageName;
        boolean filled;
        if (!StringUtils.isEmpty(userName) && !StringUtils.isEmpty(openId) && !StringUtils.isEmpty(appKey) && !StringUtils.isEmpty(appName) && !StringUtils.isEmpty(appId) && !StringUtils.isEmpty(appSign) && !StringUtils.isEmpty(packageName) && !StringUtils.isEmpty(realName)) {
            registerUserRequest.name = userName;
            registerUserRequest.otherId = openId;
            // Request appId takes the app key, userOrgId the app id and userOrgName the app sign.
            registerUserRequest.appId = appKey;
            registerUserRequest.appName = appName;
            registerUserRequest.userOrgId = appId;
            registerUserRequest.userOrgName = appSign;
            registerUserRequest.phone = phone;
            registerUserRequest.fullName = realName;
            registerUserRequest.appTypeName = packageName;
            filled = true;
        }
        else {
            filled = false;
        }
        if (!filled) {
            registerCallback.registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_USER_INFO_EMPTY);
            return;
        }
        registerUserRequest.address = userInfo.addr;
        registerUserRequest.age = new StringBuilder().append(userInfo.age).toString();
        registerUserRequest.cardNo = userInfo.cid;
        // Sex is sent as its string form, or empty when not given.
        registerUserRequest.sex = ((userInfo.sex == null) ? "" : userInfo.sex.string);
        registerUserRequest.mail = userInfo.email;
        registerUserRequest.medicalType = userInfo.medicalHistory;
        // Length and format checks run before any network call, so rejected input never reaches
        // the server.
        if (this.checkRegisterUserInfoAvailibly(registerUserRequest)) {
            if (EcgSdk.debugLog) {
                new StringBuilder("realRegisterUser---registerRequest:").append(registerUserRequest.toString());
            }
            final int validateSdkVersion = this.validateSdkVersion();
            if (validateSdkVersion == -1) {
                registerCallback.registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG.SYS_LOW_VERSION);
                return;
            }
            if (validateSdkVersion == 0) {
                registerCallback.registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_NO_RESPOND);
                return;
            }
            final UserIdResponse userIdResponse = new UserIdResponse(new ResponseParser());
            try {
                this.apiClient.execute(registerUserRequest, userIdResponse);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            if (EcgSdk.debugLog) {
                new StringBuilder("realRegisterUser---registerResult:").append(userIdResponse.toString());
            }
            if (userIdResponse.getStatusCode() == 200) {
                if (userIdResponse.checkResult()) {
                    registerCallback.registerOk();
                    return;
                }
                EcgOpenApiCallback.REGISTER_FAIL_MSG register_FAIL_MSG = EcgOpenApiCallback.REGISTER_FAIL_MSG.SYS_0;
                // Statuses not listed, including 1000 and 1007 which login maps to an app id
                // error, give SYS_0 here.
                switch (userIdResponse.status) {
                    default: {
                        register_FAIL_MSG = EcgOpenApiCallback.REGISTER_FAIL_MSG.SYS_0;
                        break;
                    }
                    case 1004: {
                        register_FAIL_MSG = EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_UNAUTHORIZED;
                        break;
                    }
                    case 1005: {
                        register_FAIL_MSG = EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_ACCOUNT_FROZEN;
                        break;
                    }
                    case 1006: {
                        register_FAIL_MSG = EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_USER_EXIST;
                        break;
                    }
                    case 1001: {
                        register_FAIL_MSG = EcgOpenApiCallback.REGISTER_FAIL_MSG.SYS_APP_ID_ERROR;
                        break;
                    }
                    case 1008: {
                        register_FAIL_MSG = EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_PACKAGE_NAME_MISMATCH;
                        break;
                    }
                }
                registerCallback.registerFailed(register_FAIL_MSG);
            }
            else {
                registerCallback.registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_NO_RESPOND);
            }
            return;
        }
        registerCallback.registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_USER_INFO_ERROR);
    }
    
    /**
     * Maximum lengths: name 50, open id 45, app name 25, app sign 25, address 30, phone 11, real
     * name 20, card number 19, medical history 10, e-mail 50. A non-empty phone or e-mail must
     * also pass its format check, while empty ones are accepted.
     */
    private boolean checkRegisterUserInfoAvailibly(final RegisterUserRequest registerUserRequest) {
        boolean b;
        if (StringUtils.hasInvalidLength(registerUserRequest.name, 50, true) || StringUtils.hasInvalidLength(registerUserRequest.otherId, 45, true) || StringUtils.hasInvalidLength(registerUserRequest.appName, 25, true) || StringUtils.hasInvalidLength(registerUserRequest.userOrgName, 25, true) || StringUtils.hasInvalidLength(registerUserRequest.address, 30, true) || StringUtils.hasInvalidLength(registerUserRequest.phone, 11, true) || StringUtils.hasInvalidLength(registerUserRequest.fullName, 20, true) || StringUtils.hasInvalidLength(registerUserRequest.cardNo, 19, true) || StringUtils.hasInvalidLength(registerUserRequest.medicalType, 10, true) || StringUtils.hasInvalidLength(registerUserRequest.mail, 50, true)) {
            b = false;
        }
        else if (!StringUtils.isEmpty(registerUserRequest.phone) && !StringUtils.isValidPhone(registerUserRequest.phone)) {
            b = false;
        }
        else if (!StringUtils.isEmpty(registerUserRequest.mail) && !StringUtils.isValidMail(registerUserRequest.mail)) {
            b = false;
        }
        else {
            b = true;
        }
        return b;
    }
    
    /**
     * True once seconds reaches the current mode's limit; onRecordTime uses it, and onSecondTick
     * repeats the same switch inline.
     */
    private boolean isRecordTimeReached(final int seconds) {
        switch (this.recordMode) {
            case RECORD_MODE_30: {
                if (seconds >= 30) {
                    return true;
                }
                break;
            }
            case RECORD_MODE_60: {
                if (seconds >= 60) {
                    return true;
                }
                break;
            }
            case RECORD_MODE_600: {
                if (seconds >= 600) {
                    return true;
                }
                break;
            }
            case RECORD_MODE_1800: {
                if (seconds >= 1800) {
                    return true;
                }
                break;
            }
            case RECORD_MODE_3600: {
                if (seconds >= 3540) {
                    return true;
                }
                break;
            }
            default: {
                break;
            }
        }
        return false;
    }
    
    /**
     * Reports the seconds and ends the record at the limit, the same steps onSecondTick takes on
     * each tick.
     */
    private void onRecordTime(final int seconds) {
        if (this.recordCallback != null) {
            this.recordCallback.recordTime(seconds);
        }
        if (this.isRecordTimeReached(seconds)) {
            try {
                this.finishRecord();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    private boolean isRecording() {
        return this.recording.get();
    }
    
    /**
     * Searches the user's entries for one whose id equals recordId. Callers pass a start time in
     * milliseconds as the id, so a match needs entries whose id is that number. An empty user id
     * or no match gives null.
     */
    private RecordEntry findRecord(final String recordId, final String userId) {
        if (TextUtils.isEmpty((CharSequence)userId)) {
            return null;
        }
        final Iterator<RecordEntry> iterator = this.db.listByUser(userId).iterator();
        while (iterator.hasNext()) {
            final RecordEntry recordEntry = iterator.next();
            if (recordEntry.id.equals(recordId)) {
                return recordEntry;
            }
        }
        return null;
    }
    
    /**
     * Copies the track's file start time, duration and frame count into the matching entry with
     * the given state, and stores the main file's name. Returns null and changes nothing when no
     * entry matches; trackInfo.entries must hold at least one path.
     */
    private RecordEntry updateRecord(final String userId, final TrackInfo trackInfo, final int status) {
        final RecordEntry recordEntry = this.findRecord(new StringBuilder(String.valueOf(trackInfo.startMillis)).toString(), userId);
        if (recordEntry == null) {
            return null;
        }
        recordEntry.startTime = TimeFormatter.format(new StringBuilder(String.valueOf(trackInfo.fileStartMillis)).toString());
        recordEntry.duration = new StringBuilder(String.valueOf(trackInfo.durationMillis)).toString();
        recordEntry.sampleCount = new StringBuilder(String.valueOf(trackInfo.frameCount)).toString();
        recordEntry.state = status;
        // the main file's name, beside the others in the storage folder
        final String filePath = (String) trackInfo.entries.get(0);
        // Keeps the part after the last separator, so "/s/r7_main.MED" gives "r7_main.MED". A path
        // with no separator stays whole, because lastIndexOf returns -1.
        recordEntry.fileName = filePath.substring(filePath.lastIndexOf(File.separatorChar) + 1, filePath.length());
        this.db.update(recordEntry);
        return recordEntry;
    }
    
    /**
     * Finds the finished record by start time and user id. With no match the caller gets empty
     * statistics at once; otherwise RecordStatsTask runs on a thread named updateRecordStatistics.
     */
    private void requestRecordStatistics(final EcgOpenApiCallback.RecordCallback callback, final RecordInfo recordInfo) {
        final RecordEntry record = this.findRecord(new StringBuilder(String.valueOf(recordInfo.startTime)).toString(), new StringBuilder(String.valueOf(recordInfo.userId)).toString());
        if (record == null) {
            if (callback != null) {
                callback.recordStatistics(null, 0, 0, 0);
            }
            return;
        }
        final long recordTime = recordInfo.startTime;
        new Thread(new RecordStatsTask(this, record, callback, recordTime), "updateRecordStatistics").start();
    }
    
    private boolean isDeviceReady() {
        return this.deviceReady.get();
    }
    
    private boolean isDeviceAvailable() {
        return this.core.device.isReady();
    }
    
    private int getSampleRate() {
        return this.ecgSampleRate;
    }
    
    /**
     * Makes the received DeviceConfig the default and reloads the recorder from it. It then takes
     * the config's period as the ECG scale and its sampleRate as the clock threshold. A reload
     * failure is printed, and the two values are still taken.
     */
    private void applySettings(final DeviceConfig deviceConfig) {
        DeviceConfig.applyToDefault(deviceConfig);
        try {
            this.core.recorder.config.reloadConfig();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.scaleFactor = deviceConfig.period;
        this.ecgSampleRate = deviceConfig.sampleRate;
        if (EcgSdk.debugEnabled) {
            new StringBuilder("changeCollect--- bitUV=").append(this.scaleFactor).append(",ecgSample=").append(this.ecgSampleRate);
        }
    }
    
    /**
     * Plug-in (1) and plug-out (2) both clear deviceReady, so a new ready notice is needed before
     * recording; other values are ignored.
     */
    private void onDevicePlug(final int n) {
        switch (n) {
            case 1: {
                this.deviceReady.set(false);
                if (this.osdkCallback != null) {
                    this.osdkCallback.devicePlugIn();
                }
                break;
            }
            case 2: {
                if (this.osdkCallback != null) {
                    this.osdkCallback.devicePlugOut();
                }
                this.deviceReady.set(false);
                break;
            }
        }
    }
    
    /**
     * 2 reports a connection; 3 and 4 both report a lost socket and reset state, which stops any
     * record.
     */
    private void onSocketState(final int n) {
        switch (n) {
            default: {
                break;
            }
            case 2: {
                if (this.osdkCallback != null) {
                    this.osdkCallback.deviceSocketConnect();
                }
                break;
            }
            case 3: {
                if (this.osdkCallback != null) {
                    this.osdkCallback.deviceSocketLost();
                }
                this.resetConnectionState();
                break;
            }
            case 4: {
                if (this.osdkCallback != null) {
                    this.osdkCallback.deviceSocketLost();
                }
                this.resetConnectionState();
                break;
            }
        }
    }
    
    /**
     * 1 marks the device ready and checks its model 800 ms later in DeviceReadyTask; 0 clears
     * readiness and passes n2 to deviceNotReady.
     */
    private void onDeviceNotify(final int n, final int n2) {
        switch (n) {
            default: {
                break;
            }
            case 1: {
                this.deviceReady.set(true);
                // Created inside handleMessage, so the delayed task runs on the same looper that
                // delivers the device messages.
                new Handler().postDelayed(new DeviceReadyTask(this), 800L);
                break;
            }
            case 0: {
                this.deviceReady.set(false);
                if (this.osdkCallback != null) {
                    this.osdkCallback.deviceNotReady(n2);
                }
                break;
            }
        }
    }
    
    /**
     * Same steps as socket states 3 and 4.
     */
    private void onSocketLost() {
        if (this.osdkCallback != null) {
            this.osdkCallback.deviceSocketLost();
        }
        this.resetConnectionState();
    }
    
    /**
     * Same steps as socket states 3 and 4.
     */
    private void onConnectionLost() {
        if (this.osdkCallback != null) {
            this.osdkCallback.deviceSocketLost();
        }
        this.resetConnectionState();
    }
    
    private void onSocketConnected() {
        if (this.osdkCallback != null) {
            this.osdkCallback.deviceSocketConnect();
        }
    }
    
    /**
     * Clears readiness and stops any running record; stop errors are only printed.
     */
    private void resetConnectionState() {
        this.deviceReady.set(false);
        try {
            this.stopRecord();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Widens samples to int. Unless rawEcgData is set, each is multiplied by scaleFactor and
     * truncated toward zero, so 100 with 2.5 gives 250 and -3 with 0.5 gives -1. The input array
     * is not changed.
     */
    private int[] convertEcgData(final short[] array) {
        final int[] array2 = new int[array.length];
        if (EcgSdk.rawEcgData) {
            for (int i = 0; i < array.length; ++i) {
                array2[i] = array[i];
            }
            return array2;
        }
        for (int j = 0; j < array.length; ++j) {
            array2[j] = (int)(array[j] * this.scaleFactor);
        }
        return array2;
    }
    
    static {
        // Defaults: production server, RecordDatabase's own storage, scaled ECG values and no
        // debug text.
        EcgSdk.isTestMode = false;
        EcgSdk.useCustomStorage = false;
        EcgSdk.debugLog = false;
        EcgSdk.debugEnabled = false;
        EcgSdk.rawEcgData = false;
    }

    /**
     * The caller's callback for the current record, set by beginRecord; every forwarding listener
     * checks it for null.
     */
    private EcgOpenApiCallback.RecordCallback recordCallback;
    /**
     * Display reader of the current record; null outside a record.
     */
    private BufferedDataReader recorder;
    EcgOpenApiCallback.OsdkCallback osdkCallback;
    private static EcgSdk instance;
    BluetoothScanner bluetoothScanner;
    EcgOpenApiCallback.BluetoothCallback bluetoothCallback;
    /**
     * Set at the end of the one-time setup; login, register, startRecord and buildUserRequest
     * refuse to proceed without it.
     */
    boolean initialized;
    CollectorManager core;
    String packageName;
    String appId;
    String appKey;
    String appToken;
    String appSign;
    Context context;
    
    /**
     * Runs after a record ends. It exports the entry's results to the storage folder, saves the
     * entry, reports statistics and wakes the uploader. On failure it sets status 42 and reports
     * empty statistics. Either way it then runs deleteUploadedRecord.
     */
    private class RecordStatsTask implements Runnable
    {
        final EcgSdk owner;
        private final EcgOpenApiCallback.RecordCallback callback;
        private final long recordTime;
        private final RecordEntry record;
        
        RecordStatsTask(final EcgSdk owner, final RecordEntry record, final EcgOpenApiCallback.RecordCallback callback, final long recordTime) {
            this.owner = owner;
            this.record = record;
            this.callback = callback;
            this.recordTime = recordTime;
        }
        
        @Override
        public void run() {
            // Set once export and database update have both succeeded; an exception after that,
            // such as a count that fails to parse, skips the failure branch below.
            boolean b = false;
            try {
                EntryExporter.export(this.record, this.owner.storagePath);
                this.owner.db.update(this.record);
                b = true;
                if (this.callback != null) {
                    final int value = Integer.valueOf(this.record.ecgCount);
                    final int value2 = Integer.valueOf(this.record.abnormalCount);
                    int value3 = Integer.valueOf(this.record.lostPercent);
                    int n;
                    // A zero or negative ecgCount reports 0 for both other values; otherwise the
                    // last value is 100 minus abnormalCount. Counts 60, 5 and 2 report (start, 60,
                    // 2, 95).
                    if (value <= 0) {
                        n = 0;
                        value3 = 0;
                    }
                    else {
                        n = 100 - value2;
                    }
                    this.callback.recordStatistics(new StringBuilder(String.valueOf(this.recordTime)).toString(), value, value3, n);
                }
                if (this.owner.uploader != null) {
                    // Wakes any thread waiting on the uploader's lock.
                    synchronized (this.owner.uploader.lock) {
                        this.owner.uploader.lock.notifyAll();
                    }
                }
            }
            catch (UnknowFileException ex) {
                ex.printStackTrace();
            }
            catch (UnknowVersionException ex2) {
                ex2.printStackTrace();
            }
            catch (IOException ex3) {
                ex3.printStackTrace();
            }
            catch (Exception ex4) {
                ex4.printStackTrace();
            }
            if (!b) {
                this.record.status = 42;
                this.owner.db.update(this.record);
                if (this.callback != null) {
                    this.callback.recordStatistics(null, 0, 0, 0);
                }
            }
            this.owner.deleteUploadedRecord(this.record);
        }
    }
    
    /**
     * Runs 800 ms after a ready notice and stores the model string as the manager's deviceId. Only
     * when osdkCallback is set does it report readiness with the sample rate for a supported
     * model, or clear deviceReady and report -2. Without a callback, deviceReady stays true for
     * any model.
     */
    private class DeviceReadyTask implements Runnable
    {
        final EcgSdk owner;
        
        DeviceReadyTask(final EcgSdk owner) {
            this.owner = owner;
        }
        
        @Override
        public void run() {
            final String deviceModel = this.owner.core.device.getDeviceModel();
            this.owner.deviceManager.deviceId = deviceModel;
            if (this.owner.osdkCallback != null) {
                if (EcgSdk.isSupportedDevice(deviceModel)) {
                    this.owner.osdkCallback.deviceReady(this.owner.ecgSampleRate);
                    if (this.owner.recording.get()) {
                        this.owner.isDeviceConnected();
                    }
                }
                else {
                    this.owner.deviceReady.set(false);
                    this.owner.osdkCallback.deviceNotReady(-2);
                }
            }
        }
    }
    
    /**
     * Keeps loggedIn in step with the login result. On success it hands the saved user record to
     * the uploader under its lock before calling the caller.
     */
    private class LoginCallbackWrapper implements EcgOpenApiCallback.LoginCallback
    {
        final EcgSdk owner;
        private final EcgOpenApiCallback.LoginCallback callback;
        
        LoginCallbackWrapper(final EcgSdk owner, final EcgOpenApiCallback.LoginCallback callback) {
            this.owner = owner;
            this.callback = callback;
        }
        
        @Override
        public final void loginOk() {
            this.owner.loggedIn.set(true);
            final UploadInfo userRecord = this.owner.settings.getUserRecord();
            final EcgSdk owner = this.owner;
            final UploadInfo obj = userRecord;
            final Uploader uploader = owner.uploader;
            if (uploader != null && obj != null && !obj.isEmpty()) {
                synchronized (uploader.lock) {
                    uploader.uploadInfo = obj;
                }
            }
            if (this.callback != null) {
                this.callback.loginOk();
            }
        }
        
        @Override
        public final void loginFailed(final EcgOpenApiCallback.LOGIN_FAIL_MSG login_FAIL_MSG) {
            this.owner.loggedIn.set(false);
            if (this.callback != null) {
                this.callback.loginFailed(login_FAIL_MSG);
            }
        }
    }
    
    /**
     * Runs loginOnline on the thread named login.
     */
    private class LoginTask implements Runnable
    {
        final EcgSdk owner;
        private final EcgOpenApiCallback.LoginCallback callback;
        private final String openId;
        
        LoginTask(final EcgSdk owner, final String openId, final EcgOpenApiCallback.LoginCallback callback) {
            this.owner = owner;
            this.openId = openId;
            this.callback = callback;
        }
        
        @Override
        public void run() {
            this.owner.loginOnline(this.openId, this.callback);
        }
    }
    
    /**
     * Runs registerUser on the thread named register.
     */
    private class RegisterTask implements Runnable
    {
        final EcgSdk owner;
        private final EcgOpenApiCallback.RegisterCallback callback;
        private final UserInfo info;
        
        RegisterTask(final EcgSdk owner, final UserInfo info, final EcgOpenApiCallback.RegisterCallback callback) {
            this.owner = owner;
            this.info = info;
            this.callback = callback;
        }
        
        @Override
        public void run() {
            this.owner.registerUser(this.info, this.callback);
        }
    }
}
