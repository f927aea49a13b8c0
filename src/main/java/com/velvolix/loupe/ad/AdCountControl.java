/*
 * Caps how many ads are shown by keeping a persisted display count and a window start time. Both
 * are kept as plain text in two hidden files in the directory from UiUtil.getSdPath. The ad
 * classes call isLoadAd before requesting an ad and getNetTime once an ad is ready to show. After
 * the count passes MAX_COUNT, compareTime resets it once more than 13 hours of server time have
 * passed since the stored date. One lazily created instance holds count and date, and the
 * background network threads post their updates back to the UI thread.
 */
package com.velvolix.loupe.ad;

import android.app.Activity;
import android.util.Log;

import com.velvolix.loupe.Myapp;
import com.velvolix.loupe.util.UiUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

public class AdCountControl {

    /**
     * Each file holds a single line: the count as a decimal int, and the date as epoch
     * milliseconds.
     */
    private final static String fileNameCount = ".system_conlo";
    private final static String fileNameDate = ".system_datlo";

    /**
     * Created by get() on first use and kept for the rest of the process.
     */
    private static AdCountControl adCountControl;

    /**
     * Ads shown since the last reset. It starts from the count file, or stays 0 if that file is
     * missing or unreadable.
     */
    private int count = 0;
    /**
     * Server time in epoch milliseconds, stored when the count reached 1 after a reset. It stays 0
     * until one is read or written.
     */
    private long date = 0;


    /**
     * Records one display by incrementing and persisting the count. Only on the first display
     * since a reset does it fetch the server time in the background and store it as the window
     * start. Example: count 0 → saveCount makes 1 → time is fetched; count 3 → 4 → returns at
     * once.
     */
    public void getNetTime(final Activity activity) {

        AdCountControl.get().saveCount();
        if (this.count > 1) {
            return;
        }

        // The network call runs off the main thread; a failure is only logged and leaves date
        // unchanged.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    URL url = new URL("http://www.baidu.com");
                    URLConnection uc = url.openConnection();//生成连接对象
                    uc.connect(); //发出连接
                    // The server's Date response header, in epoch milliseconds, is used as the
                    // clock, so the device's own time plays no part here.
                    long ld = uc.getDate(); //取得网站日期时间
                    final Calendar calendar = Calendar.getInstance(); //生成Calendar
                    calendar.setTimeInMillis(ld); //取得资源日期
                    final long time = calendar.getTimeInMillis();
                    // The write is posted to the activity's UI thread, so date and its file are
                    // updated there rather than on this worker thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AdCountControl.get().writeDate(time);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }.start();

    }

    /**
     * Fetches server time the same way as getNetTime. On the UI thread, it resets the count when
     * more than 46,800,000 ms (13 hours) have passed since the stored date. A failed request
     * leaves the count as it is.
     */
    public void compareTime(final Activity activity) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    URL url = new URL("http://www.baidu.com");
                    URLConnection uc = url.openConnection();//生成连接对象
                    uc.connect(); //发出连接
                    long ld = uc.getDate(); //取得网站日期时间
                    final Calendar calendar = Calendar.getInstance(); //生成Calendar
                    calendar.setTimeInMillis(ld); //取得资源日期
                    final long time = calendar.getTimeInMillis();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (time - AdCountControl.get().getDate() > 46800000) {
                                AdCountControl.get().refreshCount();
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }


    /**
     * isLoadAd(Activity) blocks only when the count exceeds this, so counts 0 through 10 pass and
     * up to 11 displays are allowed.
     */
    public static final int MAX_COUNT = 10;

    /**
     * Loads both persisted values once, when get() first creates the instance.
     */
    private AdCountControl() {
        readCount();
        readDate();
    }

    public static AdCountControl get() {
        if (adCountControl == null) {
            adCountControl = new AdCountControl();
        }
        return adCountControl;
    }

    public int getCount() {
        Log.i("xcf", "----------count:" + count);
        return count;
    }

    /**
     * The in-memory count is incremented even when the file write fails and false is returned.
     */
    public boolean saveCount() {
        count++;
        return writeCount();
    }

    public boolean refreshCount() {
        count = 0;
        return writeCount();
    }


    /**
     * 将广告显示次数写入内外存
     */
    public boolean writeCount() {
        // Overwrites the count file. Returns false only if opening or writing throws; a failure in
        // flush or close is just logged and still returns true.
        boolean b = true;

        File file = new File(UiUtil.getSdPath(Myapp.mContext), fileNameCount);
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(file);
            fileWriter.write("" + count);
        } catch (IOException e) {
            b = false;
            e.printStackTrace();
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.flush();
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return b;
    }

    /**
     * 读取广告显示的次数
     */
    public void readCount() {
        File file = new File(UiUtil.getSdPath(Myapp.mContext), fileNameCount);
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            reader.close();
            // An empty file makes readLine return null, and parseInt(null) throws
            // NumberFormatException. That exception is caught, so count keeps its earlier value.
            count = Integer.parseInt(line);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public long getDate() {
        return date;
    }

    public boolean writeDate(long date) {
        boolean b = true;
        // The in-memory date is set before the file write, so it changes even when writing fails.
        this.date = date;
        File file = new File(UiUtil.getSdPath(Myapp.mContext), fileNameDate);
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(file);
            fileWriter.write(date + "");
        } catch (IOException e) {
            b = false;
            e.printStackTrace();
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.flush();
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return b;
    }

    public void readDate() {
        File file = new File(UiUtil.getSdPath(Myapp.mContext), fileNameDate);
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            reader.close();
            // As in readCount, a missing, empty or non-numeric file leaves date unchanged.
            date = Long.parseLong(line);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the cap is exceeded, returns false and starts an asynchronous window check; any reset
     * only affects later calls. Example: count 11 → false; if 14 hours have passed since date,
     * count becomes 0 and the next call returns true.
     */
    public boolean isLoadAd(Activity activity) {
        if (getCount() > MAX_COUNT) {
            compareTime(activity);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Uses the device clock: true only when more than 3600000 * 12 = 43,200,000 ms (12 hours) have
     * passed since the given epoch-millisecond time.
     */
    public boolean isLoadAd(long date) {

        long curTime = System.currentTimeMillis();
        if (curTime - date > 3600000 * 12) {
            return true;
        }
        return false;
    }

}
