/*
 * Common base class for the app's activities; it adds nothing to Activity.
 */
package com.velvolix.loupe;

import android.app.Activity;

public class BaseActivity extends Activity {
}
