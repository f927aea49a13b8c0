package com.velvolix.loupe.vip;

/**
 * Told once how a reward video ended: true when it earned its reward.
 */
public interface VideoAdCallbackForVip {
    void doAfterClose(boolean b);
}
