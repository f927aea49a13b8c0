package com.velvolix.loupe.fragment;

import com.velvolix.loupe.Myapp;
import com.velvolix.loupe.R;

/**
 * The magnifier frames on offer and the one chosen (its index in LOUPE_MARKET, kept in the settings).
 */
public class MarketFragment {

    public static int[] LOUPE_MARKET = {R.drawable.screen_pick_bg1};

    public static int getSelectPos() {
        return Myapp.mSettings.getInt("select_pos", 0);
    }
}
