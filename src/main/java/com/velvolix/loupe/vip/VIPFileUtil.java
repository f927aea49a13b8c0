package com.velvolix.loupe.vip;

import com.velvolix.loupe.Myapp;
import com.velvolix.loupe.util.UiUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * VIP state: the VIP end time (ms) is kept in a hidden file under UiUtil.getSdPath. Buying VIP is
 * not part of this app, so nothing here writes the file; a missing or unreadable file means no VIP.
 */
public class VIPFileUtil {

    private final static String fileNameVip = ".system_viplo";

    private static VIPFileUtil vipFileUtil;

    public static VIPFileUtil get() {
        if (vipFileUtil == null) {
            vipFileUtil = new VIPFileUtil();
        }
        return vipFileUtil;
    }

    public boolean isVip() {
        File file = new File(UiUtil.getSdPath(Myapp.mContext), fileNameVip);
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            return Long.parseLong(reader.readLine()) > System.currentTimeMillis();
        } catch (IOException | NumberFormatException e) {
            return false;
        }
    }
}
