/*
 * Stand-in for the ad network's SDK, which can't be had here: not the real SDK, only the members
 * the app's ad classes call. See TTAdSdk for how it serves ads.
 */
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType { PRELOAD }
