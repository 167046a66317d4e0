/*
 * Bootstraps the app process before any activity runs. attachBaseContext installs MultiDex and
 * hands the base context to each module known to ModuleProvider. onCreate then reads manifest
 * meta-data, builds the shared HTTP client on the platform's default trust manager, and sets up
 * modules, some of them chosen by meta-data. It also starts the analytics, ad and promotion SDKs
 * once the privacy policy is accepted, and parses feature switches from an asset on a worker
 * thread. The order of the steps in onCreate matters, because later steps read the applicationInfo
 * that initApplicationAttribute stores.
 */
package com.fenvabex;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.fenvabex.ads.manager.AdManager;
import com.fenvabex.auid.AuidManager;
import com.fenvabex.auid.Options;
import com.fenvabex.channels.ChannelsFeature;
import com.fenvabex.libpromo.PromoteSDK;
import com.fenvabex.modules.IModule;
import com.fenvabex.modules.MainModule;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.modules.MoreGameModule;
import com.fenvabex.network.http.HttpUtils;
import com.fenvabex.privacypolicy.PPManager;
import com.fenvabex.statistics.FenvabexTracking;
import com.fenvabex.utils.AppHelper;
import com.fenvabex.utils.JacksonUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MyApplication extends Application {
    public static final String TAG = "WJUtilsAndroid";

    /**
     * Filled from the FENVABEX_CHANNEL and UMENG_CHANNEL meta-data keys in
     * initApplicationAttribute. Both stay null if that read fails.
     */
    public String currentChannel, currentUmengChannel;
    /**
     * 在AndroidManifest.xml中application标签的meta-data中,
     * name:value展示形式存放渠道信息
     * 最后保存到此对象中
     */
    private ApplicationInfo applicationInfo;

    /**
     * A meta-data entry whose value equals this string names a module that initGameModule asks
     * ModuleProvider for. The entry's key is the name passed on.
     */
    private static final String GAME_MODULE_TAG = "game_module";
    /**
     * Created and started in initGameFeatureSwitch only to parse the feature JSON. It is quit once
     * parsing succeeds.
     */
    private HandlerThread workThread;
    private Handler workHandler;
    /**
     * Built in onCreate with the no-argument Handler constructor, so it is bound to the looper of
     * the thread running onCreate, the main thread.
     */
    private Handler mainHandler;
    /**
     * Set only by initApplicationInfoAttribute, which runs only after consent and only in the main
     * process. Until then versionCode is 0 and versionName is null.
     */
    public long versionCode;
    public String versionName;

    public String getCurrentChannel() {
        return currentChannel;
    }

    public String getCurrentUmengChannel() {
        return currentUmengChannel;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * 游戏功能开关配置
     */
    private volatile ChannelsFeature channelsFeature = new ChannelsFeature();
    /**
     * Returns the default ChannelsFeature until the worker thread swaps in the parsed one. The
     * field is volatile, so callers on other threads see the swap once it happens.
     */
    public ChannelsFeature getGameFeatureSwitch() {
        return channelsFeature;
    }
    public Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed before the modules' attachBaseContext calls, so classes that live
        // in secondary dex files can load during those calls.
        MultiDex.install(base);
        for (IModule gameModule : ModuleProvider.get().getGameModules()) {
            gameModule.attachBaseContext(base);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The provider gets the application reference first, so modules created in the steps below
        // can reach it.
        ModuleProvider.get().application = this;
        mainHandler = new Handler();
        // This must run before initGameModule and initPrivacySdk, which both read
        // applicationInfo.metaData.
        initApplicationAttribute();
        AppHelper.init(this);
        initNetworkModule();
        initGameModule();
        initLibrary();
        initGameFeatureSwitch();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        for (IModule gameModule : ModuleProvider.get().getGameModules()) {
            gameModule.onTerminate();
        }
    }

    private void initLibrary() {
        PPManager.INSTANCE.init(this);
        // With consent already recorded, the SDKs start at once. Otherwise a callback re-runs
        // initPrivacySdk on each status update, and that method checks the status again, so only
        // an accepted status starts anything.
        if (PPManager.alreadyAuthorized()){
            initPrivacySdk();
        }else{
            PPManager.INSTANCE.addUpdateCallback(status -> initPrivacySdk());
        }
    }

    /**
     * 统计、广告SDK、推广链接
     */
    private void initPrivacySdk() {
        int status = PPManager.getStatus();
        // 1: 用户已同意隐私政策
        if (status == 1) {
            // Only the main process initializes these SDKs. Other processes of the same app return
            // here.
            if (!isMainProcess())
                return;
            // The version fields are filled here, so they hold values only after consent has been
            // given.
            initApplicationInfoAttribute();
            UMConfigure.preInit(this, null, null);
            UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
            /* 页面时长统计 */
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_AUTO);
            //session时间间隔设为120秒
            MobclickAgent.setSessionContinueMillis(60 * 2 * 1000L);
            AuidManager.INSTANCE.setContext(this)
                    .setOptions(new Options.Builder()
                            .enableOAID(true)//是否启动oaid采集功能
                            .enableIMEI(false)//是否启动imei采集功能
                            .enableAndroidID(false)//是否启动androidid采集功能
                            .build());
            // The unique-ID lookup runs after setContext and setOptions, so it uses the options
            // built just above.
            AuidManager.INSTANCE.initUniqueId();
            // A missing meta-data key, or no meta-data at all, reads as false.
            PromoteSDK.setDebugModule(applicationInfo.metaData != null && applicationInfo.metaData.getBoolean("debug.promote"));
            // The status passed here is always 1, because this block runs only when the status
            // equals 1.
            PromoteSDK.privacyPolicyStatus(status);
            PromoteSDK.init(this);
            AdManager.setDebugModule(applicationInfo.metaData != null && applicationInfo.metaData.getBoolean("debug.admanager"));
            AdManager.init();
            FenvabexTracking.setDebugModule(applicationInfo.metaData != null && applicationInfo.metaData.getBoolean("debug.track"));
            FenvabexTracking.privacyPolicyStatus(status);
            FenvabexTracking.init(this);
        }
    }

    /**
     * 读取assets中的功能开关json并解析
     */
    private void initGameFeatureSwitch() {
        workThread = new HandlerThread("GameApplication-work");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
        // Lines are joined without their line breaks. JSON allows that between tokens, so a file
        // holding {"a": on one line and true} on the next parses as {"a":true}.
        workHandler.post(() -> {
            try (InputStream inputStream = getAssets().open("game_switch.json");
                 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                // Replacing the bean is a single volatile write. Readers before this point get the
                // default instance.
                channelsFeature = JacksonUtils.stringAsBean(stringBuilder.toString(), ChannelsFeature.class);
                Log.d(TAG, "Application init game feature switch success. ");
                workThread.quit();
            } catch (IOException e) {
            }
        });
    }

    /**
     * 读取meta-data中的渠道信息
     */
    private void initApplicationAttribute() {
        try {
            // Any exception in this block is swallowed, and the fields it had not yet set keep
            // their defaults.
            applicationInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            currentChannel = applicationInfo.metaData.getString("FENVABEX_CHANNEL");
            currentUmengChannel = applicationInfo.metaData.getString("UMENG_CHANNEL");
        } catch (Exception e) {
        }
    }

    private void initApplicationInfoAttribute() {
        try {
            PackageManager packageManager = this.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            // From API 28 (P) the long version code is used. Older releases widen the int
            // versionCode field to long.
            versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    private void initGameModule() {
        ModuleProvider moduleProvider = ModuleProvider.get();
        // The two built-in modules are requested first. Then each meta-data key whose String value
        // equals game_module is requested by name; for example, an entry x.Foo=game_module leads
        // to getGameModule("x.Foo"). Non-String values are skipped.
        moduleProvider.getGameModule(MainModule.class);
        moduleProvider.getGameModule(MoreGameModule.class);
        Set<String> metaDataKeys = applicationInfo.metaData == null ? Collections.emptySet() : applicationInfo.metaData.keySet();
        for (String metaDataKey : metaDataKeys) {
            Object metaDataValue = applicationInfo.metaData.get(metaDataKey);
            if (metaDataValue instanceof String) {
                if (GAME_MODULE_TAG.equals(metaDataValue)) {
                    moduleProvider.getGameModule(metaDataKey);
                }
            }
        }
        // Modules are sorted before onApplicationCreate, so that callback reaches them in the
        // provider's sorted order.
        moduleProvider.sortModulesMap();
        for (IModule gameModule : moduleProvider.getGameModules()) {
            gameModule.onApplicationCreate();
        }
    }

    /**
     * 判断当前处于主进程
     */
    public boolean isMainProcess() {
        // The main process is the one whose name equals the processName in the package's
        // ApplicationInfo.
        int pid = android.os.Process.myPid();
        String processName = getMainProcessName();
        return isPidOfProcessName(pid, processName);
    }

    /**
     * 获取主进程名
     */
    public String getMainProcessName() {
        try {
            return this.getPackageManager().getApplicationInfo(this.getPackageName(), 0).processName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Null is returned when the package lookup fails, and isPidOfProcessName then answers
        // false.
        return null;
    }

    /**
     * 判断pid判断是否和传入的进程名一致
     */
    public boolean isPidOfProcessName(int pid, String processName) {
        // With a null name the answer is false, so privacy-gated SDK setup is skipped.
        if (processName == null)
            return false;
        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        // The first entry with a matching pid decides the result. If the pid is not in the list,
        // the result is false.
        for (ActivityManager.RunningAppProcessInfo procInfo : processInfos) {
            if (procInfo.pid == pid) {
                return procInfo.processName.equals(processName);
            }
        }
        return false;
    }

    private void initNetworkModule() {
        try {
            X509TrustManager trustManager;
            SSLSocketFactory sslSocketFactory;
            // Initializing with a null KeyStore makes the factory use the platform's default CA
            // store. The check below requires exactly one X509TrustManager, because the client
            // builder takes both the socket factory and that manager.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }
            trustManager = (X509TrustManager) trustManagers[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers and a null SecureRandom make the TLS context use the providers'
            // defaults.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            sslSocketFactory = sslContext.getSocketFactory();
            HttpUtils.ClientBuilder clientBuilder = new HttpUtils.ClientBuilder();
            clientBuilder.sslSocketFactory(sslSocketFactory, trustManager)
                    .hostnameVerifier(hostnameVerifier);
            // If any of the three checked exceptions below is thrown, initClient is not reached
            // from here. The IllegalStateException above is not caught and leaves onCreate.
            HttpUtils.initClient(clientBuilder);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

    }

    private static final String[] VERIFY_HOST_NAME_ARRAY = new String[]{
            "www.studio.example",
            "track.studio.example",
            "mgapi.studio.example",
            "lbpurchase.studio.example",
            "gamepromote.studio.example",
            "iap.studio.example",
            "austatus.studio.example",
            "redeem.studio.example",
            "version-upgrade.studio.example",
            "192.168.0.23"};

    /**
     * hostname 校验
     */
    private static final HostnameVerifier hostnameVerifier =
            (hostname, session) -> HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);

}
