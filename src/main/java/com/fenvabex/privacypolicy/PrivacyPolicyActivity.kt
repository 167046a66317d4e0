/*
 * Shows a privacy consent screen before the app's next activity, and first checks in order whether
 * it can be skipped. The checks are an AUDIT channel in metadata, a disabled PPManager module, a
 * repeated launcher launch when consent already exists, and earlier consent; each of these
 * finishes the activity, and all but the repeated launch start the next activity first. Otherwise
 * the layout shows text with two clickable ranges that open the privacy policy and the user
 * agreement, either in an external browser or in a WebDialogFragment with bundled assets,
 * depending on isHuaweiChannel(). Accepting calls PPManager.update with 1 and declining calls it
 * with 2; only accepting starts the next activity.
 */
package com.fenvabex.privacypolicy

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.fenvabex.dialog.WebDialogFragment

class PrivacyPolicyActivity : AppCompatActivity() {
    companion object {
        private const val PRIVACY_POLICY_URL = "https://www.app-host.example/showPrivacyPolicyZh"
        private const val USER_AGREEMENT_URL = "https://www.app-host.example/terms_of_use_zh.html"

        /**
         * Public and static so other classes can read it. It is overwritten with intent.extras by
         * each onCreate that gets past the AUDIT and module-disabled checks, so it keeps its old
         * value when either of those skips.
         */
        @JvmStatic
        var extras: Bundle? = null
    }

    /**
     * Pins fontScale to 1.0 on every lookup, so a system font size of, say, 1.3 is reset and the
     * layout's text keeps its designed size. The configuration is only updated when the scale
     * differs from 1.0.
     */
    override fun getResources(): Resources {
        val result = super.getResources()
        result?.let {
            if (it.configuration.fontScale != 1.0f) {
                val configuration = it.configuration
                configuration.fontScale = 1.0f
                it.updateConfiguration(configuration, it.displayMetrics)
            }
        }
        return result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the skip checks, so landscape is requested even when the activity finishes
        // at once.
        setScreenOrientation()

        val channel = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("FENVABEX_CHANNEL")
        // equals on a nullable String is false when FENVABEX_CHANNEL is absent, so a missing channel
        // falls through to the normal checks.
        if (channel.equals("AUDIT")) {
            // 送审渠道，跳过隐私弹窗
            Log.d("WJUtils#Privacy", "AUDIT Channel. skip")
            toNextActivity()
            finish()
            return
        }

        if (PPManager.isModuleDisabled()) {
            Log.d("WJUtils#Privacy", "Privacy module disabled. skip")
            toNextActivity()
            finish()
            return
        }

        extras = intent.extras
        // Both conditions must hold, and the next activity is started only when extras exist; with
        // consent but no extras the activity just finishes.
        if (launcherFromOtherApp() && PPManager.alreadyAuthorized()) {
            Log.w("WJUtils#Privacy", "Launch from other app. skip")
            if (extras != null) {
                toNextActivity()
            }
            finish()
            return
        }

        if (PPManager.alreadyAuthorized()) {
            toNextActivity()
            finish()
            return
        }

        // Reached only when no skip condition matched, so the consent layout is shown.
        setContentView(R.layout.activity_privacy)

        val tvUrlContent = findViewById<TextView>(R.id.tv_url_content)
        tvUrlContent.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight hides the background LinkMovementMethod draws on a pressed span.
        tvUrlContent.highlightColor = Color.TRANSPARENT

        val textContent = getString(R.string.privacy_text_url_content)
        val sbUrlContent = SpannableString(textContent)
        // Characters 6 to 11 of privacy_text_url_content (end 12 exclusive) link to the privacy
        // policy. The offsets are fixed, so a translated string shorter than 18 characters makes
        // setSpan throw.
        sbUrlContent.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (!isHuaweiChannel()) {
                    openWebView(PRIVACY_POLICY_URL)
                } else {
                    WebDialogFragment.show(
                        fragmentManager, application.getString(R.string.privacy_agreement_text_title),
                        "file:///android_asset/privacy_policy_zh.html"
                    )
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // super applies the default link styling, then the colour is replaced with the
                // app's hyperlink colour.
                ds.color = resources.getColor(R.color.privacy_hyperlink_color)
            }
        }, 6, 12, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        // Characters 12 to 17 link to the user agreement; this range starts where the first one
        // ends, so the two don't overlap.
        sbUrlContent.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (!isHuaweiChannel()) {
                    openWebView(USER_AGREEMENT_URL)
                } else {
                    WebDialogFragment.show(
                        fragmentManager, application.getString(R.string.privacy_text_user_title),
                        "file:///android_asset/terms_of_use_zh.html"
                    )
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.privacy_hyperlink_color)
            }
        }, 12, 18, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        tvUrlContent.text = sbUrlContent

        findViewById<TextView>(R.id.tv_ok).setOnClickListener { userGranted() }
        findViewById<TextView>(R.id.tv_no).apply {
            // OR-ing the flag adds an underline while keeping the paint flags already set.
            paint.flags = paint.flags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener { userDenied() }
        }
    }

    override fun onStart() {
        super.onStart()
        hideWindowNavigationBar()
    }

    /**
     * Together with onStart, this sets the flags again on every focus change, gained or lost.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        hideWindowNavigationBar()
    }

    private fun setScreenOrientation() {
        packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData?.also { md ->
            md.getString("game_orientation", null)?.apply {
                if (contains("landscape", true)) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
            }
        }
    }

    private fun toNextActivity(extras: Bundle? = null) {
        // Implicit action "<packageName>.splash_activity"; when no activity matches it,
        // com.fenvabex.AppActivity is started instead.
        val start = Intent(packageName + ".splash_activity")

        val queryIntent = packageManager.queryIntentActivities(start, PackageManager.MATCH_DEFAULT_ONLY)
        // Fall back to the default game activity when no splash activity is registered
        startActivity(if (queryIntent.size == 0) Intent(this, Class.forName("com.fenvabex.AppActivity")) else start)
    }

    private fun openWebView(url: String) {
        val viewIntent = Intent(Intent.ACTION_VIEW)
        viewIntent.data = Uri.parse(url)
        // NEW_TASK opens the browser in its own task.
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(viewIntent)
    }

    private fun userDenied() {
        // Records 2 and closes without starting the next activity.
        PPManager.update(this, 2)
        finish()
    }

    private fun userGranted() {
        PPManager.update(this, 1)
        toNextActivity()
        finish()
    }

    private fun hideWindowNavigationBar() {
        // The immersive sticky flags need KITKAT; on earlier versions the bars are left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    private fun launcherFromOtherApp(): Boolean {
        // A task root is never treated as a repeat launch; otherwise the intent must carry both
        // ACTION_MAIN and CATEGORY_LAUNCHER.
        if (isTaskRoot) return false
        val action = intent.action
        return intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action == Intent.ACTION_MAIN
    }

    // 是否为华为渠道
    private fun isHuaweiChannel(): Boolean {
        // Reads the same metadata key as the AUDIT check, once per link tap; a missing key makes
        // equals return false.
        val channel = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("FENVABEX_CHANNEL")
        return channel.equals("HUAWEI_GAME")
    }
}
