package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.calnenex.osdk.EcgOpenApiCallback;
import com.calnenex.osdk.EcgOpenApiHelper;
import com.calnenex.osdk.UserInfo;
import com.dallatec.transport.BluetoothManager2;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInCollector;
import stubs.StandInServer;

/**
 * A host app using the SDK, under Robolectric, against the stand-in server and a stand-in USB
 * collector: it prints what the callbacks report. Run it with
 * mvn -q test-compile surefire:test@default-test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void run() throws Exception {
        StandInServer.shared();
        StandInCollector collector = new StandInCollector();
        BluetoothManager2.host = "127.0.0.1";
        BluetoothManager2.port = collector.serveUsb();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // one object that prints every callback it gets
        Object print = Proxy.newProxyInstance(EcgOpenApiCallback.class.getClassLoader(),
                new Class<?>[] {EcgOpenApiCallback.OsdkCallback.class, EcgOpenApiCallback.RegisterCallback.class,
                        EcgOpenApiCallback.LoginCallback.class, EcgOpenApiCallback.RecordCallback.class},
                (proxy, method, args) -> {
                    System.out.println("callback " + method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                    return null;
                });

        EcgOpenApiHelper sdk = EcgOpenApiHelper.getInstance();
        sdk.initOsdk(app, "org-1", "app-key", "", "Clinic", (EcgOpenApiCallback.OsdkCallback) print, null);
        UserInfo user = new UserInfo();
        user.openId = "host-user-1";
        user.userName = "wang";
        user.realName = "Wang Li";
        user.phone = "13800138000";
        sdk.registerUser(user, (EcgOpenApiCallback.RegisterCallback) print);
        run(1000);
        sdk.login("host-user-1", (EcgOpenApiCallback.LoginCallback) print);
        run(1000);

        // the collector is plugged in
        StandInCollector.plugUsb(app, true, true);
        run(3000);
        System.out.println("device " + sdk.getDeviceSN() + " ready " + sdk.isDeviceReady() + " logged in " + sdk.hasLogin());

        // the stand-in licence server refuses the app key
        sdk.startRecord(EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_30, (EcgOpenApiCallback.RecordCallback) print);
        run(1000);
        sdk.finishSdk();
        collector.close();
    }

    /** Lets the app's main thread run for ms milliseconds. */
    private static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
