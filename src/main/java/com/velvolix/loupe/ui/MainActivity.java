/*
 * The activity the splash is expected to open next; it declares no members beyond BaseActivity.
 */
package com.velvolix.loupe.ui;

import com.velvolix.loupe.BaseActivity;

public class MainActivity extends BaseActivity {
}
