package com.fenvabex;

import android.app.Activity;

/**
 * Stand-in for the game engine's main activity, which the consent screen hands on to when no
 * activity answers "<packageName>.splash_activity". The engine itself is not part of this project.
 */
public class AppActivity extends Activity {
}
