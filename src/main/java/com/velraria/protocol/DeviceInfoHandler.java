/*
 * Runs device-info discovery on a new thread named getDeviceInfo for each message it receives,
 * unless the owning manager is disabled. When the manager's info is not already valid, it resets
 * it, asks for the device type up to three times, then collects the four SN bytes. It then posts
 * the result to the manager's handler. It reads and writes the manager's fields directly and polls
 * them while the manager's frame callbacks fill in the type and SN bytes.
 */
package com.velraria.protocol;

import android.os.Handler;
import android.os.Message;

final class DeviceInfoHandler extends Handler {

    /**
     * Manager whose enabled flag, deviceState, snBytes, handler and startTime this handler reads
     * and changes.
     */
    final HeadsetDeviceManager owner;

    DeviceInfoHandler(HeadsetDeviceManager device) {
        this.owner = device;
    }

    @Override
    public final void handleMessage(Message message) {
        // When disabled, the message is dropped and no status is posted.
        if (!owner.enabled) return;
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // Already-valid info, for example info preset through startWithSn, skips all
                // querying and is reported as success at once.
                boolean valid = owner.deviceState.isValid();
                if (!valid) {
                    HeadsetDeviceManager manager = owner;
                    manager.deviceState.reset();
                    // Once a type arrives, the type == -1 check makes the remaining tries send
                    // nothing.
                    for (int tryTimes = 0; tryTimes < 3; tryTimes++) {
                        if (manager.deviceState.type == -1
                                && manager.sendAndWait(AudioCommands.COMMAND_PAUSE, manager.timeoutMs)) {
                            long begin = System.currentTimeMillis();
                            long waitInterval = 200L;
                            // Wait up to 200 ms for the type to arrive
                            while (System.currentTimeMillis() - begin < waitInterval) {
                                if (manager.deviceState.type != -1) {
                                    // Setting the window to zero ends the wait at the next check,
                                    // so a type arriving after 50 ms stops the wait then instead
                                    // of after 200 ms.
                                    waitInterval = 0L;
                                }
                            }
                        }
                    }
                    if (manager.deviceState.type != -1) {
                        // Marks every SN slot as empty so that only bytes received from now on
                        // count toward completeness.
                        for (int i = 0; i < manager.snBytes.length; i++) {
                            manager.snBytes[i] = -1;
                        }
                        // Reads all bytes in bulk first and falls back to verifySn's per-byte
                        // queries only when the bulk read fails.
                        valid = !manager.readAllSn() ? manager.verifySn() : manager.deviceState.isValid();
                    } else {
                        valid = false;
                    }
                    if (valid) {
                        long elapsed2 = System.currentTimeMillis() - owner.startTime;
                        StringBuilder sb2 = new StringBuilder("获得设备参数时间：");
                        sb2.append(elapsed2);
                        sb2.append("(ms)");
                        if (owner.handler != null) {
                            // Success and failure post the same what code and differ only in arg1,
                            // CODE_ACTIVE versus CODE_NONE.
                            owner.handler.obtainMessage(
                                    AudioStatusCodes.CODE_NOT_FOUND,
                                    AudioStatusCodes.CODE_ACTIVE, 0).sendToTarget();
                        }
                    } else if (owner.handler != null) {
                        owner.handler.obtainMessage(
                                AudioStatusCodes.CODE_NOT_FOUND,
                                AudioStatusCodes.CODE_NONE, 0).sendToTarget();
                    }
                } else if (owner.handler != null) {
                    owner.handler.obtainMessage(
                            AudioStatusCodes.CODE_NOT_FOUND,
                            AudioStatusCodes.CODE_ACTIVE, 0).sendToTarget();
                }
            }
        }, "getDeviceInfo").start();
    }

}
