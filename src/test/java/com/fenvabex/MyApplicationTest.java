/*
 * Checks MyApplication's start-up under Robolectric by what it logs and stores. Each test takes
 * the application the runner built from the manifest and may edit its meta-data through metaData.
 * It then calls restart to run onCreate again over cleared static state, and reads ShadowLog
 * messages by tag. PrivacyPolicyActivityTest uses these static helpers too.
 */
package com.fenvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.fenvabex.channels.ChannelsFeature;
import com.fenvabex.modules.IModule;
import com.fenvabex.modules.MainModule;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.modules.MoreGameModule;
import com.fenvabex.network.http.HttpUtils;
import com.fenvabex.privacypolicy.PPManager;
import com.fenvabex.privacypolicy.PrivacyPolicyActivity;
import com.fenvabex.privacypolicy.R;
import com.fenvabex.utils.AppHelper;
import com.fenvabex.utils.JacksonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.internal.tls.OkHostnameVerifier;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    /** A module that a game_module meta-data entry names. */
    public static class ExtraModule implements IModule {
    }

    private MyApplication app;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        endProcess();
    }

    /**
     * Robolectric keeps static state from test to test where a device starts a new process: this
     * drops the registered modules and consent callbacks that the test's application left.
     */
    public static void endProcess() throws Exception {
        // The field is read on each call rather than cached, since sortModulesMap replaces the
        // map. Renaming either field makes these lookups throw NoSuchFieldException.
        Field modules = ModuleProvider.class.getDeclaredField("modules");
        modules.setAccessible(true);
        ((Map<?, ?>) modules.get(ModuleProvider.get())).clear();
        Field callbacks = PPManager.class.getDeclaredField("updateCallbacks");
        callbacks.setAccessible(true);
        ((List<?>) callbacks.get(null)).clear();
    }

    /** The application's meta-data, as MyApplication and the consent screen read it. */
    public static Bundle metaData(Context context) {
        // Later meta-data reads return this same Bundle, so an edit here reaches the next reader.
        // Anything that already read it during onCreate needs a restart to see the change.
        return shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
    }

    public static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** A new start of the app's process, as after the app was closed. */
    public static void restart(MyApplication app) throws Exception {
        endProcess();
        // Only the two static collections are cleared; the application object's own fields keep
        // their values into the new onCreate.
        app.onCreate();
    }

    static void clickOnConsentScreen(int id) {
        // setupActivity takes the activity through create, start and resume before the click.
        Robolectric.setupActivity(PrivacyPolicyActivity.class).findViewById(id).performClick();
    }

    @Test
    public void startUpReadsChannelsBuildsClientAndRunsModules() throws Exception {
        assertEquals("official", app.getCurrentChannel());
        assertEquals("official", app.getCurrentUmengChannel());
        assertSame(Looper.getMainLooper(), app.getMainHandler().getLooper());
        assertSame(app, AppHelper.getApplication());
        assertSame(app, ModuleProvider.get().application);
        // The client's hostname verifier is not OkHttp's default one.
        assertNotEquals(OkHostnameVerifier.INSTANCE, HttpUtils.getClient().hostnameVerifier());
        assertEquals(List.of("onApplicationCreate"), logs("WJUtils#MainModule"));
        assertEquals(List.of("onApplicationCreate"), logs("WJUtils#MoreGameModule"));

        Bundle metaData = metaData(app);
        // Four entries with the value game_module: a new module, a repeat of MainModule, a class
        // that does not exist, and a class that is not an IModule.
        metaData.putString(ExtraModule.class.getName(), "game_module");
        metaData.putString(MainModule.class.getName(), "game_module");
        metaData.putString("com.fenvabex.modules.MissingModule", "game_module");
        metaData.putString(String.class.getName(), "game_module");
        ShadowLog.clear();
        restart(app);
        List<Class<?>> classes = new ArrayList<>();
        for (IModule module : ModuleProvider.get().getGameModules()) {
            classes.add(module.getClass());
        }
        // The order is by class name. ExtraModule, inside MyApplicationTest, comes first because
        // uppercase M sorts before lowercase m, and MainModule precedes MoreGameModule because a
        // sorts before o. MainModule appears once, and the two bad names are left out.
        assertEquals(List.of(ExtraModule.class, MainModule.class, MoreGameModule.class), classes);
        assertEquals(List.of("onApplicationCreate"), logs("WJUtils#MainModule"));
        assertEquals(List.of("onApplicationCreate"), logs("WJUtils#ExtraModule"));
        // One error line for the missing class and one for String.
        assertEquals(2, logs("WJUtils#ModuleProvider").size());

        app.onTerminate();
        assertEquals(List.of("onApplicationCreate", "onTerminate"), logs("WJUtils#ExtraModule"));
        assertEquals(List.of("onApplicationCreate", "onTerminate"), logs("WJUtils#MoreGameModule"));
    }

    @Test
    public void featureSwitchesAreParsedFromTheAssetOnTheWorker() throws Exception {
        // The switches are filled on another thread, so the test checks every 20 ms for up to 10
        // s. If time runs out, the map stays empty and the lookups below return null and fail.
        long deadline = System.currentTimeMillis() + 10_000;
        while (app.getGameFeatureSwitch().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        ChannelsFeature switches = app.getGameFeatureSwitch();
        assertEquals(Boolean.TRUE, switches.get("ads"));
        assertEquals(Boolean.FALSE, switches.get("more_game"));
        // The JSON is cut off, and the JsonProcessingException it throws counts as an IOException.
        assertThrows(IOException.class, () -> JacksonUtils.stringAsBean("{\"ads\": tru", ChannelsFeature.class));
    }

    @Test
    public void agreeingStartsTheSdksWithTheManifestFlags() throws Exception {
        assertNull(app.getVersionName());
        // Restarted after the change, so onCreate runs with the flag present.
        metaData(app).putBoolean("debug.promote", true);
        restart(app);
        clickOnConsentScreen(R.id.tv_ok);

        assertEquals(1, app.getVersionCode());
        assertEquals("1.0", app.getVersionName());
        // Each SDK started once. Only PromoteSDK got debug=true from debug.promote, and status=1
        // is the agreed consent stored by the click.
        assertEquals(List.of("initUniqueId com.fenvabex oaid=true imei=false androidId=false"), logs("AuidManager"));
        assertEquals(List.of("init com.fenvabex debug=true status=1"), logs("PromoteSDK"));
        assertEquals(List.of("init debug=false"), logs("AdManager"));
        assertEquals(List.of("init com.fenvabex debug=false status=1"), logs("FenvabexTracking"));

        // The stored consent starts the SDKs at the next start, without the screen.
        ShadowLog.clear();
        restart(app);
        // Exactly one PromoteSDK start since the log was cleared, so the restart alone started it
        // again.
        assertEquals(1, logs("PromoteSDK").size());
    }

    @Test
    public void anotherProcessStartsNoSdk() {
        // The only listed process has this pid but a different name, so the app is not in its main
        // process.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(
                "com.fenvabex:remote", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(other));
        assertFalse(app.isMainProcess());
        // Agreeing in such a process starts no SDK and leaves the version name unset.
        clickOnConsentScreen(R.id.tv_ok);
        assertTrue(logs("PromoteSDK").isEmpty());
        assertNull(app.getVersionName());
        // A pid that is not in the list, or a null name, gives false.
        assertFalse(app.isPidOfProcessName(Process.myPid() + 1, "com.fenvabex:remote"));
        assertFalse(app.isPidOfProcessName(Process.myPid(), null));
    }
}
