package com.sunmi.uniprint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Helpers for loading images and mapping font sizes.
 */
public class Utils {
    /**
     * The bitmap that the last getBitmapByUrl call returned; the next call recycles it.
     */
    public static Bitmap bitmap;

    public static Bitmap getBitmapByUrl(final String url){
        // The previous download is recycled here. A bitmap returned by an earlier call becomes
        // unusable once this runs.
        if(bitmap != null){
            bitmap.recycle();
            bitmap = null;
        }
        // Each call waits for its own download, so one that ends after an earlier call gave up is
        // dropped and not returned for another URL.
        final AtomicReference<Bitmap> download = new AtomicReference<>();
        new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Each timeout is 2 s, so a stalled request normally ends well within the 5 s
                    // polling window below.
                    connection.setConnectTimeout(2000);
                    connection.setReadTimeout(2000);
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream inputStream=connection.getInputStream();
                    download.set(BitmapFactory.decodeStream(inputStream));
                    inputStream.close();
                }  catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();

        // wait up to 10 x 500 ms for the download thread to deliver the bitmap
        int i = 10;
        // This blocks the calling thread for up to 5 s. A null result means the download failed or
        // was still running.
        while(i > 0 && download.get() == null){
            i--;
            SystemClock.sleep(500);
        }

        bitmap = download.get();
        return bitmap;
    }

    public static Bitmap pathToBitmap(Context context, String path){
        Bitmap bitmap = null;

        // Only paths starting with /static are resolved. They are read from the app's assets, for
        // example "/static/a.png" becomes "apps/<appId>/www/static/a.png". Any other path yields
        // null.
        if (path.startsWith("/static")) { // 静态资源
            String appName = Utils.getAppId(context);
            String filename = "apps/" + appName + "/www" + path;
            try {
                InputStream fileStream = context.getAssets().open(filename);
                bitmap = BitmapFactory.decodeStream(fileStream);
                fileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    /**
     * Returns the first asset folder under "apps" whose name starts with "__UNI", or "unknown" if
     * there is none or listing fails.
     */
    public static String getAppId(Context context) {
        String appName = "unknown";

        try {
            String[] apps = context.getAssets().list("apps");

            if (apps != null) {
                for (String name : apps) {
                    if(name.startsWith("__UNI")) {
                        return name;
                    }
                }
            }
        } catch(IOException e) {
            e.printStackTrace();
        }

        return appName;
    }

    /**
     * Buckets the size in steps of 24 into a zoom factor: at most 24 gives 1, 25–48 gives 2, and
     * so on. Anything above 168 gives 8, and zero or negative sizes give 1.
     */
    public static int getFontSize(int size){
        if(size <= 24){
            return 1;
        }else if(size <= 48){
            return 2;
        }else if(size <= 72){
            return 3;
        }else if(size <= 96){
            return 4;
        }else if(size <= 120){
            return 5;
        }else if(size <= 144){
            return 6;
        }else if(size <= 168){
            return 7;
        }else{
            return 8;
        }
    }
}
