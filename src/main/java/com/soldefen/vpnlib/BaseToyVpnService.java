/*
 * Runs a VPN by pairing an Android tun interface with two native parts: a local socks server fed
 * with an encoded proxy list, and a tun2socks bridge fed with the tun's file descriptor. Start,
 * stop and server-change requests arrive as intents or a revoke callback, become messages 1, 2 and
 * 3, and all run on one HandlerThread. The native running flags are written through
 * setSocksServerRunning and setTun2SocksRunning under a shared lock. updateRunningState turns
 * their combined changes into callbacks to listeners registered through the bound binder.
 * Subclasses supply the configure intent, notification, traffic recording, value logging and
 * teardown.
 */
package com.soldefen.vpnlib;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.annotation.Keep;
import android.support.v7.app.AppCompatActivity;

import com.soldefen.vpnlib.model.Proxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public abstract class BaseToyVpnService<A extends AppCompatActivity> extends VpnService {

    static {
        // Loaded on class load, before any native method below can be called.
        Logger.log("VPN", "static initializer loading libraries");
        System.loadLibrary("shadow");
        System.loadLibrary("tun2socks");
    }

    /**
     * Chosen once per class load, in the range 1000 to 1199.
     */
    public static final int NOTIFICATION_ID = new Random().nextInt(200) + 1000;
    private HandlerThread mHandlerThread;
    /**
     * Its single thread runs start, stop, server change and the delayed tun2socks start one at a
     * time, never concurrently.
     */
    private Handler mHandler;
    private PendingIntent mConfigureIntent;

    // 是否正在建立tun
    private boolean mIsEstablishing;
    private boolean runningNotified = false;
    private boolean socksServerRunning = false;
    private boolean tun2socksRunning = false;

    private ParcelFileDescriptor tunInterface;
    // 上一次更新流量的时间
    private long lastTxRxReportTime;

    @Override
    public void onCreate() {
        super.onCreate();
        mConfigureIntent = createConfigureIntent();
        // HandlerThread
        mHandlerThread = new HandlerThread("com.soldefen.vpnlib");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {

            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                // A message whose state precondition fails (start while not fully stopped, stop or
                // change while not fully running) is dropped without any reply.
                if (msg.what == 1 && BaseToyVpnService.this.isTotallyStopped()) {
                    Logger.log("VPN", "start establishing the vpn service at thread: " + Thread.currentThread().getId());
                    Bundle data = msg.getData();
                    ArrayList<Proxy> serverList = data.getParcelableArrayList("com.soldefen.toy.VPN.PROXY.LIST");
                    try {
                        BaseToyVpnService.this.startConnection(serverList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 2 && BaseToyVpnService.this.isRunning()) {
                    Logger.log("VPN", "stop vpn service on thread: " + Thread.currentThread().getId());
                    // A null disconnect type from the intent becomes the empty string, since
                    // Bundle.getString returns the default for a null value.
                    BaseToyVpnService.this.stopVpn(msg.getData().getString("com.soldefen.toy.VPN.DISCONNECT.TYPE", ""));
                } else if (msg.what == 3 && BaseToyVpnService.this.isRunning()) {
                    Logger.log("VPN", "change vpn servers on thread: " + Thread.currentThread().getId());
                    Bundle data = msg.getData();
                    ArrayList<Proxy> serverList = data.getParcelableArrayList("com.soldefen.toy.VPN.PROXY.LIST");
                    BaseToyVpnService.this.changeProxyServers(serverList);
                }
            }
        };
    }

    private void changeProxyServers(ArrayList<Proxy> serverList) {
        // The count is written first so its string length marks where the selected index is
        // inserted once the loop has found it.
        String proxyServers = "" + serverList.size();
        int selectedIndexPos = proxyServers.length();
        Logger.log("VPN", "change server selectedIndexPos: " + selectedIndexPos);

        // count,selectedIndex,proxy,proxy,...
        int selectedIndex = 0;
        // The last proxy marked selected wins; with none selected the index stays 0.
        for (int i = 0; i < serverList.size(); i++) {
            if (serverList.get(i).isSelected())
                selectedIndex = i;
            proxyServers += ",";
            proxyServers += serverList.get(i).toString();
        }

        // Three proxies with the second selected build "3,p0,p1,p2", and inserting at position 1
        // gives "3,1,p0,p1,p2".
        proxyServers = proxyServers.substring(0, selectedIndexPos) + "," + selectedIndex + proxyServers.substring(selectedIndexPos);

        Logger.log("VPN", "change server proxies list: " + proxyServers);

        long[] traffic = changeServer(proxyServers);
        // Reports traffic for the interval since the previous report, then resets the timestamp so
        // successive reports cover adjacent intervals.
        recordTraffic(traffic, System.currentTimeMillis() - lastTxRxReportTime, "server_switch");
        lastTxRxReportTime = System.currentTimeMillis();
        Logger.log("VPN", "tx: " + traffic[0] + ", rx: " + traffic[1]);
    }

    private void startConnection(List<Proxy> serverList) throws Exception {
        // 建立tun
        final int sockfd = establishTunnel();
        Logger.log("VPN", "handleConnection sockfd is: " + sockfd);
        // No native part has been started yet, so failure only clears the establishing flag and
        // broadcasts onVpnStopped.
        if (sockfd == -1) {
            mIsEstablishing = false;
            notifyStopped();
            return;
        }

        String proxyServers = "" + serverList.size();
        int selectedIndexPos = proxyServers.length();
        Logger.log("VPN", "handle connection proxies list: " + proxyServers);

        // count,selectedIndex,proxy,proxy,...
        int selectedIndex = 0;
        for (int i = 0; i < serverList.size(); i++) {
            if (serverList.get(i).isSelected())
                selectedIndex = i;
            proxyServers += ",";
            proxyServers += serverList.get(i).toString();
        }

        proxyServers = proxyServers.substring(0, selectedIndexPos) + "," + selectedIndex + proxyServers.substring(selectedIndexPos);

        Logger.log("VPN", "handle connection proxies list: " + proxyServers);

        startLocalSocksServer(proxyServers);

        // tun2socks starts 1.5 s later on the handler thread, after startLocalSocksServer has
        // returned; listeners hear "running" only once both parts report in.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startTun2socks(sockfd);
            }
        }, 1500);
        updateNotification(mConfigureIntent);
        // 记录开始的时间戳
        lastTxRxReportTime = System.currentTimeMillis();
    }

    /**
     * establish tun and return its detached fd, or -1 on failure
     */
    private int establishTunnel() {
        boolean success = true;
        // 检测是否能够建立vpn
        Intent intent = VpnService.prepare(this);
        // A non-null intent means VPN consent has not been granted; the builder is still
        // configured, but establish is skipped.
        if (intent != null) {
            Logger.log(this, "establish vpn intent not null");
            success = false;
        }
        // Create a new interface using the builder and save the parameters.
        Builder builder = new Builder();
        try {
            // The default route sends all IPv4 traffic into the tun, which gets a fixed /24
            // address and a 1500-byte MTU.
            builder.setSession("VPN")
                    .setMtu(1500)
                    .setConfigureIntent(mConfigureIntent)
                    .addAddress(String.format(Locale.ENGLISH, "26.26.26.%s", "10"), 24)
                    .addRoute("0.0.0.0", 0);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        Logger.log("VPN", "intent: " + intent);
        if (success) {
            // establish can return null, which also yields -1; detachFd hands the raw descriptor
            // to the caller, so the ParcelFileDescriptor no longer closes it.
            tunInterface = builder.establish();
        }

        //intent 不空 或者 fd==-1,则fd=-1.
        return (success && tunInterface != null) ? tunInterface.detachFd() : -1;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);

        super.onDestroy();
        // Replacing the list drops every listener registered so far.
        callbacks = new RemoteCallbackList<IRunningStateListener>();
        tunInterface = null;
        // Quitting the looper discards still-queued messages, including a pending delayed
        // tun2socks start.
        mHandlerThread.quit();
        this.stopSelf();
        onTeardown();
        Logger.log("VPN", "onDestroy " + this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.log("VPN", "onBind " + this);
        String action = intent.getAction();

        // The system binds with SERVICE_INTERFACE and gets VpnService's own binder; the app's bind
        // action gets the state binder; any other action gets null.
        return SERVICE_INTERFACE.equals(action) ? super.onBind(intent) :
                "com.soldefen.toy.SERVICE.BIND".equals(action) ? binder : null;
    }

    @Override
    public void onRevoke() {
        super.onRevoke();
        Logger.log("VPN", "onRevoke " + this);
        // Goes through the handler like any stop request, so it only takes effect if both parts
        // are running when handled; onTeardown runs immediately.
        Message msg = Message.obtain();
        msg.what = 2;
        Bundle data = new Bundle();
        data.putString("com.soldefen.toy.VPN.DISCONNECT.TYPE", "system/notification/other vpn");
        msg.setData(data);
        mHandler.sendMessage(msg);

        onTeardown();
    }

    /**
     * Stops tun2socks before the socks server, whose shutdown returns the final tx and rx counts,
     * then leaves the foreground, cancels the notification and records traffic under the given
     * source label.
     */
    private void stopVpn(String source) {
        // 先关闭tun2socks
        stopTun2socks();
        // 关闭socks server
        long[] traffic = stopLocalSocksServer();

        Logger.log("VPN", "stopVpn: tunfd close " + this);
        this.stopSelf();
        stopForeground(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);

        recordTraffic(traffic, System.currentTimeMillis() - lastTxRxReportTime, source);

        lastTxRxReportTime = System.currentTimeMillis();
        Logger.log("VPN", "tx: " + traffic[0] + ", rx: " + traffic[1]);
    }

    /**
     * Translates connect, disconnect and server-change intents into handler messages, checking the
     * same state preconditions that handleMessage checks again; START_NOT_STICKY keeps the system
     * from restarting the service after it is killed.
     */
    @SuppressWarnings("unchecked")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 开始连接
        Logger.log("VPN", "onStartCommand connect " + intent);
        if (intent != null) {
            if (intent.getAction().equals("com.soldefen.toy.SERVICE.CONNECT")
                    && isTotallyStopped()) {
                Logger.log("VPN", "onStartCommand connect " + this);
                ArrayList<Proxy> serverList = intent.getParcelableArrayListExtra("com.soldefen.toy.VPN.PROXY.LIST");
                Message msg = Message.obtain();
                msg.what = 1;
                Bundle data = new Bundle();
                data.putParcelableArrayList("com.soldefen.toy.VPN.PROXY.LIST", serverList);
                msg.setData(data);
                // Set before queueing; cleared when the running state is first reported or the
                // tun cannot be built.
                mIsEstablishing = true;
                mHandler.sendMessage(msg);
            } else if (intent.getAction().equals("com.soldefen.toy.SERVICE.DISCONNECT")
                    && isRunning()) {

                // 结束连接
                Logger.log("VPN", "onStartCommand disconnect " + this);

                Message msg = Message.obtain();
                msg.what = 2;
                Bundle data = new Bundle();
                data.putString("com.soldefen.toy.VPN.DISCONNECT.TYPE", intent.getStringExtra("com.soldefen.toy.VPN.DISCONNECT.TYPE"));
                msg.setData(data);
                mHandler.sendMessage(msg);
            } else if (intent.getAction().equals("com.soldefen.toy.SERVICE.CHANGE.SERVER")
                    && isRunning()) {
                Message msg = Message.obtain();
                ArrayList<Proxy> serverList = intent.getParcelableArrayListExtra("com.soldefen.toy.VPN.PROXY.LIST");
                Bundle data = new Bundle();
                data.putParcelableArrayList("com.soldefen.toy.VPN.PROXY.LIST", serverList);
                msg.setData(data);
                msg.what = 3;
                mHandler.sendMessage(msg);
            }
        }
        return Service.START_NOT_STICKY;
    }

    // Interface
    @Keep
    @SuppressWarnings("unused")
    public class IToyVpnServiceInterfaceImpl extends
            ToyVpnServiceInterface.Stub {

        /**
         * Returned to clients using the app's bind action; its queries read the same flags the
         * handler checks, and listeners registered here receive the running and stopped
         * broadcasts.
         */
        @Override
        @Keep
        public boolean isVpnRunning() {
            return BaseToyVpnService.this.isRunning();
        }

        @Override
        @Keep
        public boolean isVpnEstablishing() {
            return BaseToyVpnService.this.isEstablishing();
        }

        @Override
        @Keep
        public boolean isVpnStopped() {
            return BaseToyVpnService.this.isTotallyStopped();
        }


        @Override
        @Keep
        public void register(IRunningStateListener cb) throws RemoteException {
            callbacks.register(cb);
        }

        @Override
        @Keep
        public void unregister(IRunningStateListener cb)
                throws RemoteException {
            callbacks.unregister(cb);
        }
    }

    Binder binder = new IToyVpnServiceInterfaceImpl();

    /**
     * Listeners get true once per run, on the first update that finds both parts up, and false
     * only after a true was sent and both are down. Socks server up alone sends nothing; tun2socks
     * up then sends true and clears establishing. tun2socks down alone sends nothing; socks server
     * down then sends false.
     */
    private void updateRunningState(boolean running) throws Exception {
        synchronized (LOCK) {
            if (running) {
                if (!runningNotified && this.isRunning()) {
                    notifyRunningState(true);
                    runningNotified = true;
                    mIsEstablishing = false;
                }
            } else {
                if (runningNotified
                        && this.isTotallyStopped()) {
                    notifyRunningState(false);
                    runningNotified = false;
                }
            }
        }
    }

    /**
     * RemoteCallbackList tracks client binders across processes and drops ones whose process has
     * died.
     */
    private RemoteCallbackList<IRunningStateListener> callbacks = new RemoteCallbackList<IRunningStateListener>();

    /**
     * Static, so the flags of every instance share one lock.
     */
    private static final Object LOCK = new Object();

    /**
     * beginBroadcast and finishBroadcast must be paired; a RemoteException from one listener is
     * printed and the remaining listeners are still called.
     */
    private void notifyStopped() throws Exception {
        int len = callbacks.beginBroadcast();
        for (int i = 0; i < len; i++) {
            IRunningStateListener rcb = callbacks.getBroadcastItem(i);
            try {
                rcb.onVpnStopped();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        callbacks.finishBroadcast();
    }


    private void notifyRunningState(boolean state) throws Exception {
        int len = callbacks.beginBroadcast();
        for (int i = 0; i < len; i++) {
            IRunningStateListener rcb = callbacks.getBroadcastItem(i);
            try {
                rcb.onVpnRunningChanged(state);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        callbacks.finishBroadcast();
    }

    @Keep
    public native void startLocalSocksServer(String proxies);

    @Keep
    private boolean isEstablishing() {
        return mIsEstablishing;
    }

    @Keep
    private boolean isTotallyStopped() {
        // One part up and one down counts as neither stopped nor running.
        synchronized (LOCK) {
            return !tun2socksRunning && !socksServerRunning;
        }
    }

    @Keep
    public boolean isRunning() {
        synchronized (LOCK) {
            return tun2socksRunning && socksServerRunning;
        }
    }

    /**
     * After the locked write, a true value can only lead to the running callback and a false value
     * only to the stopped one.
     */
    @Keep
    public void setSocksServerRunning(boolean socksServerRunning)
            throws Exception {
        synchronized (LOCK) {
            this.socksServerRunning = socksServerRunning;
        }
        updateRunningState(socksServerRunning);
    }

    @Keep
    public void setTun2SocksRunning(boolean tun2socksRunning)
            throws Exception {
        synchronized (LOCK) {
            this.tun2socksRunning = tun2socksRunning;
        }
        updateRunningState(tun2socksRunning);
    }

    /**
     * Posted so logFlurryValue runs on the handler thread rather than the caller's.
     */
    @Keep
    public void sendFlurryReport(final double deviation) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                logFlurryValue(deviation);
            }
        });
    }

    /**
     * traffic holds tx at index 0 and rx at index 1; duration is milliseconds since the previous
     * report.
     */
    public abstract void recordTraffic(long[] traffic, long duration, String source);

    public abstract PendingIntent createConfigureIntent();

    public abstract void updateNotification(PendingIntent configureIntent);

    public abstract void logFlurryValue(double value);

    /**
     * Called from both onRevoke and onDestroy, so a revoke followed by destruction calls it twice.
     */
    public abstract void onTeardown();

    // a method return an array including longs, 0, and 1 representing tx and rx traffic
    @Keep
    public native long[] changeServer(String proxies);

    @Keep
    public native void startTun2socks(int fd);

    @Keep
    public native void stopTun2socks();

    /**
     * Returns tx and rx in the same layout as changeServer; stopVpn records them.
     */
    @Keep
    public native long[] stopLocalSocksServer();
}
