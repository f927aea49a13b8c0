/*
 * Exposes one custom permission name as a constant under a nested permission class.
 */
package com.velvolix.loupe;

public final class Manifest {
    
    public static final class permission {
        public static final String TT_PANGOLIN = "com.velvolix.loupe.openadsdk.permission.TT_PANGOLIN";
    }
}
