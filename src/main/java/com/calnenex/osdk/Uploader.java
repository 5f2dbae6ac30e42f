package com.calnenex.osdk;

import com.calnenex.data.RecordDatabase;
import com.calnenex.data.RecordEntry;
import com.calnenex.data.UploadInfo;
import com.calnenex.net.util.StringUtils;
import com.calnenex.osdk.api.UserRequest;
import com.calnenex.osdk.api.response.GenericResponse;
import com.calnenex.osdk.api.response.ResponseParser;
import com.calnenex.osdk.api.transport.RequestSender;
import com.calnenex.osdk.request.GenericRequest;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends the logged-in user's finished records, with the user's data, to the server's upload
 * address, and marks each one the server takes as uploaded (status 41). It runs a round when
 * woken through lock, and every few seconds.
 */
public final class Uploader {
    static final String UPLOAD_PATH = "/api/iphone/sdk/UploadRecord/?auth_code=AUTH_CODE_PLACEHOLDER";

    public interface UploadListener {
        UserRequest getUserRequest(String openId);
    }

    final AtomicBoolean running = new AtomicBoolean(false);
    Thread thread;
    final Object lock = new Object();
    UploadInfo uploadInfo;
    private final String path;
    private final RecordDatabase db;
    private final RequestSender sender;
    private final UserSession settings;
    private final UploadListener listener;

    public Uploader(String path, RecordDatabase db, RequestSender sender, UserSession settings, UploadListener listener) {
        this.path = path;
        this.db = db;
        this.sender = sender;
        this.settings = settings;
        this.listener = listener;
    }

    final Runnable task = new Runnable() {
        @Override
        public void run() {
            while (running.get()) {
                uploadFinished();
                synchronized (lock) {
                    try {
                        if (running.get()) {
                            lock.wait(5000L);
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    };

    public final void stop() {
        running.set(false);
        synchronized (lock) {
            lock.notifyAll();
        }
        thread = null;
    }

    private void uploadFinished() {
        UploadInfo info;
        synchronized (lock) {
            info = uploadInfo;
        }
        // token "1" apps keep no records for upload
        if (info == null || "1".equals(settings.getToken())) {
            return;
        }
        UserRequest user = listener.getUserRequest(info.openId);
        if (user == null) {
            return;
        }
        for (RecordEntry entry : db.listByUser(info.userId)) {
            if (!running.get()) {
                return;
            }
            if (entry.state != 12 || entry.status >= 41 || entry.ecgCount == null) {
                continue;
            }
            LinkedHashMap params = new LinkedHashMap();
            String[] fields = {"other_id", user.openId, "user_id", info.userId, "app_id", user.appKey,
                    "app_org_id", user.appId, "app_type_name", user.packageName, "sdk_version", user.sdkVersion,
                    "record_id", entry.id, "start_time", entry.startTime, "duration", entry.duration,
                    "serial", entry.serial, "ecg_count", entry.ecgCount};
            for (int i = 0; i < fields.length; i += 2) {
                if (!StringUtils.isEmpty(fields[i + 1])) {
                    params.put(fields[i], fields[i + 1]);
                }
            }
            GenericRequest request = new GenericRequest(UPLOAD_PATH, params);
            request.file = new File(entry.getDataPath(path));
            GenericResponse response = new GenericResponse(new ResponseParser());
            try {
                sender.execute(request, response);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            if (response.checkResult()) {
                entry.status = 41;
                db.update(entry);
            }
        }
    }
}
