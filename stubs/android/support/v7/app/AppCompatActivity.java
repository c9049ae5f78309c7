/*
 * Stand-in for the support library's AppCompatActivity (com.android.support:appcompat-v7 is not
 * served here): the platform Activity, which has every member that MainActivity calls.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Lacks AppCompat's own members.
 */
public class AppCompatActivity extends Activity {
}
