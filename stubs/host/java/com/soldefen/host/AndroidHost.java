package com.soldefen.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.soldefen.toy.MainActivity;
import com.soldefen.toy.ToyVpnService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of the Android system that Robolectric leaves out: it creates ToyVpnService and
 * hands its real binder to bindService, delivers the intents the app starts to the service,
 * answers the VPN consent screen, and lets time pass for the loopers.
 */
public class AndroidHost {
    private static final String BIND = "com.soldefen.toy.SERVICE.BIND";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<ToyVpnService> service;
    private int startId;

    public AndroidHost() {
        Intent bind = new Intent(app, ToyVpnService.class).setAction(BIND);
        service = Robolectric.buildService(ToyVpnService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ToyVpnService.class), service.get().onBind(bind));
    }

    public ToyVpnService service() {
        return service.get();
    }

    /**
     * Starts MainActivity as the launcher does and lets it settle.
     */
    public ActivityController<MainActivity> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        settle();
        return controller;
    }

    /**
     * The consent screen: the user grants or refuses; a grant also makes VpnService.prepare
     * answer null from then on.
     */
    public void answerConsent(Activity activity, boolean grant) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (grant) {
            ShadowVpnService.setPrepareResult(null);
        }
        shadowOf(activity).receiveResult(request.intent, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        settle();
    }

    /**
     * Lets the given time pass, delivering started intents and running what falls due.
     */
    public void advance(long millis) {
        settle();
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        settle();
    }

    /**
     * Delivers every intent started for the service and runs the loopers until nothing is left.
     * Robolectric lists bound intents among the started ones; the system starts no service with
     * those.
     */
    public void settle() {
        // At most five rounds run, so work that keeps posting tasks or intents past them is left
        // pending; the system keeps delivering it.
        for (int round = 0; round < 5; round++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (!BIND.equals(intent.getAction())) {
                    service.get().onStartCommand(intent, 0, ++startId);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs the main looper until the condition holds, for answers that come from other threads.
     */
    public void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            settle();
        }
    }
}
