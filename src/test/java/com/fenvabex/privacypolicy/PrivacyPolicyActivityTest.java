/*
 * Checks the consent screen under Robolectric. Each test changes meta-data or the stored consent,
 * then builds PrivacyPolicyActivity from a launcher intent. It then inspects the views shown, the
 * link spans, the stored status and the next activity started. Helpers from MyApplicationTest edit
 * meta-data, read logs and restart the application, and tearDown clears the static state left
 * behind.
 */
package com.fenvabex.privacypolicy;

import static com.fenvabex.MyApplicationTest.logs;
import static com.fenvabex.MyApplicationTest.metaData;
import static com.fenvabex.MyApplicationTest.restart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenvabex.AppActivity;
import com.fenvabex.MyApplication;
import com.fenvabex.MyApplicationTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {
    private MyApplication app;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        MyApplicationTest.endProcess();
    }

    /** The launcher's intent for the consent screen, created but not yet started. */
    private static ActivityController<PrivacyPolicyActivity> launch(Bundle extras) {
        // MAIN plus LAUNCHER, as when the app is started from the home screen; null extras add
        // nothing.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The activity is not yet set up, so a test can change its shadow first, as with
        // setIsTaskRoot, before the lifecycle runs.
        return Robolectric.buildActivity(PrivacyPolicyActivity.class, intent);
    }

    private static String nextActivity(PrivacyPolicyActivity activity) {
        // Removes the intent from the queue, so each call returns the next one.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Gives the class name for an explicit intent, the action for an implicit one such as the
        // splash action, and null when nothing was started.
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    private static Spanned consentText(PrivacyPolicyActivity activity) {
        // The cast fails if the text was set as a plain string without spans.
        return (Spanned) ((TextView) activity.findViewById(R.id.tv_url_content)).getText();
    }

    private static String linkText(Spanned text, ClickableSpan link) {
        return text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString();
    }

    @Test
    public void screenShowsTheConsentTextWithTwoLinksImmersiveInLandscape() throws Exception {
        // The screen is expected to undo this scale, as the fontScale check below shows.
        RuntimeEnvironment.setFontScale(1.5f);
        PrivacyPolicyActivity activity = launch(null).setup().get();

        Spanned text = consentText(activity);
        // The text matches the string resource exactly, because the links are spans over text
        // already there, not inserted text.
        assertEquals(activity.getString(R.string.privacy_text_url_content), text.toString());
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // Spans come in text order: the agreement link first, the user terms second, each
        // including its 《》 brackets.
        assertEquals("《" + activity.getString(R.string.privacy_agreement_text_title) + "》", linkText(text, links[0]));
        assertEquals("《" + activity.getString(R.string.privacy_text_user_title) + "》", linkText(text, links[1]));
        int flags = ((TextView) activity.findViewById(R.id.tv_no)).getPaintFlags();
        // Only these two flags are compared; any other paint flags are ignored.
        assertEquals(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG,
                flags & (Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG));

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // The 1.5 scale set above is back to 1.0.
        assertEquals(1.0f, activity.getResources().getConfiguration().fontScale, 0f);

        // A manifest without meta-data: the screen shows in the default orientation, and agreeing hands on.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        restart(app);
        PrivacyPolicyActivity plain = launch(null).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, plain.getRequestedOrientation());
        plain.findViewById(R.id.tv_ok).performClick();
        // No activity answers the splash action here, so AppActivity comes next.
        assertEquals(AppActivity.class.getName(), nextActivity(plain));
    }

    @Test
    public void agreeingStoresConsentAndHandsOnToTheGame() throws Exception {
        PrivacyPolicyActivity activity = launch(null).setup().get();
        activity.findViewById(R.id.tv_ok).performClick();
        // 1 means agreed; getStatus reads it from the stored preferences.
        assertEquals(1, PPManager.getStatus());
        assertEquals(AppActivity.class.getName(), nextActivity(activity));
        assertTrue(activity.isFinishing());

        // At the next start the consent is already given, and a registered splash activity is next.
        restart(app);
        // Registers an activity for the implicit splash action, which is the package name
        // com.fenvabex followed by .splash_activity. The screen then starts it instead of
        // AppActivity.
        ResolveInfo splash = new ResolveInfo();
        splash.activityInfo = new ActivityInfo();
        splash.activityInfo.packageName = app.getPackageName();
        splash.activityInfo.name = "com.fenvabex.SplashActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.fenvabex.splash_activity"), splash);
        PrivacyPolicyActivity again = launch(null).setup().get();
        assertEquals("com.fenvabex.splash_activity", nextActivity(again));
        assertTrue(again.isFinishing());
        // No button means the consent layout was never shown.
        assertNull(again.findViewById(R.id.tv_ok));
    }

    @Test
    public void refusingStoresRefusalStartsNothingAndCloses() {
        PrivacyPolicyActivity activity = launch(null).setup().get();
        activity.findViewById(R.id.tv_no).performClick();
        // 2 means refused; nothing starts, so the SDK log stays empty.
        assertEquals(2, PPManager.getStatus());
        assertNull(nextActivity(activity));
        assertTrue(activity.isFinishing());
        assertTrue(logs("PromoteSDK").isEmpty());
    }

    @Test
    public void skipsHandOnWithoutShowingTheScreen() throws Exception {
        Bundle metaData = metaData(app);
        metaData.putString("FENVABEX_CHANNEL", "AUDIT");
        // No restart and no stored consent here, yet the changed channel still skips the screen.
        PrivacyPolicyActivity audit = launch(null).setup().get();
        assertEquals(AppActivity.class.getName(), nextActivity(audit));
        assertNull(audit.findViewById(R.id.tv_ok));
        assertTrue(audit.isFinishing());

        metaData.putString("FENVABEX_CHANNEL", "official");
        metaData.putBoolean("privacy.disabled", true);
        // privacy.disabled reaches the screen through PPManager.init, which reads it once, so a
        // restart is needed.
        restart(app);
        PrivacyPolicyActivity disabled = launch(null).setup().get();
        assertEquals(AppActivity.class.getName(), nextActivity(disabled));
        assertNull(disabled.findViewById(R.id.tv_ok));
        assertTrue(disabled.isFinishing());

        // Launched again from another app once agreed: extras are kept and forwarded, else nothing starts.
        metaData.remove("privacy.disabled");
        restart(app);
        // Java calls update through INSTANCE because, unlike getStatus, it has no @JvmStatic.
        PPManager.INSTANCE.update(app, 1);
        Bundle extras = new Bundle();
        extras.putString("from", "push");
        ActivityController<PrivacyPolicyActivity> withExtras = launch(extras);
        // Marked as not the task root before setup, so onCreate sees it, as when the screen opens
        // over an existing task.
        shadowOf(withExtras.get()).setIsTaskRoot(false);
        withExtras.setup();
        // getExtras is static, so the kept extras outlive the finished activity.
        assertEquals("push", PrivacyPolicyActivity.getExtras().getString("from"));
        assertEquals(AppActivity.class.getName(), nextActivity(withExtras.get()));
        assertTrue(withExtras.get().isFinishing());
        ActivityController<PrivacyPolicyActivity> withoutExtras = launch(null);
        shadowOf(withoutExtras.get()).setIsTaskRoot(false);
        withoutExtras.setup();
        // Without extras the screen starts nothing but still finishes.
        assertNull(nextActivity(withoutExtras.get()));
        assertTrue(withoutExtras.get().isFinishing());
    }

    @Test
    public void linksOpenTheBrowserOrOnHuaweiTheBundledPage() throws Exception {
        PrivacyPolicyActivity activity = launch(null).setup().get();
        Spanned text = consentText(activity);
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        View content = activity.findViewById(R.id.tv_url_content);

        // Called directly on the span rather than through a click on the text.
        links[0].onClick(content);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.app-host.example/showPrivacyPolicyZh"), browser.getData());

        // Changed without a restart; the second link, clicked after the change, follows the new
        // channel.
        metaData(app).putString("FENVABEX_CHANNEL", "HUAWEI_GAME");
        links[1].onClick(content);
        // DialogFragment.show commits a transaction that runs later on the main looper, and idling
        // runs it so the dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.privacy_text_user_title), shadowOf(dialog).getTitle().toString());
        WebView page = (WebView) shadowOf(dialog).getView();
        // The WebView shows the terms page bundled in assets, not an address on the web.
        assertEquals("file:///android_asset/terms_of_use_zh.html", shadowOf(page).getLastLoadedUrl());
        // The WebView shadow loads nothing, so opening the file here is what proves the asset
        // exists; a missing file throws.
        app.getAssets().open("terms_of_use_zh.html").close();
    }
}
