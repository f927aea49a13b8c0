/*
 * Activity in the vip package; it declares no members beyond BaseActivity.
 */
package com.velvolix.loupe.vip;

import com.velvolix.loupe.BaseActivity;

public class VIPActivity extends BaseActivity {
}
