/*
 * Detects likely screenshots by watching the internal and external image MediaStore tables and
 * passing a matching new image path to a registered dispatcher. startListen checks the image-read
 * permission, then registers both content observers and stamps startListenTime.
 * handleMediaContentChange queries the newest image and runs it through path-keyword, time-window
 * and screen-size filters before handleScreenShot reports it. The singleton keeps the current
 * Activity (held weakly), the cached screen size and the listening flags across these calls.
 * setDispatcher and startListen must run before anything can be reported, and stopListen undoes
 * the registration.
 */
package com.dalrevex.sdk.screenshot;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.dalrevex.sdk.Logger;
import com.dalrevex.sdk.common.interfaces.Dispatcher;
import com.dalrevex.sdk.common.interfaces.DispatcherManager;
import com.dalrevex.sdk.screenshot.content.ScreenShotMediaContentObserver;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * 截屏监听
 * 截屏文件创建时间早于开始监听时间，或与当前时间相差超过最大截屏时间时认为无效截屏
 */
public class ScreenShotMonitor {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private volatile static ScreenShotMonitor INSTANCE;
    private Dispatcher<String> dispatcher;
    private WeakReference<Activity> activityWeakReference;
    private ScreenShotMediaContentObserver internalObserver; // 内部存储媒体监听
    private ScreenShotMediaContentObserver externalObserver; // 外部存储媒体监听
    /**
     * Reset to 0 by both unregister paths; compared with file times at whole-second precision.
     */
    private long startListenTime; // 开始监听的时间(毫秒)
    /**
     * Computed once on the first media change and cached; nothing here refreshes it afterwards.
     */
    private Point screenRealSize; // 屏幕真实的尺寸 (考虑到虚拟按键)
    /**
     * Milliseconds. A file added more than this long before now is not reported, e.g. one added 12
     * s ago fails the 10,000 ms limit.
     */
    private int MAX_COST_TIME = 10 * 1000; //最大截屏时间
    private boolean isHasScreenShotListen;// 是否监听了屏幕截屏
    private boolean isHasScreenShotCaptureCallback; // 是否监听了屏幕截屏回调
    private Object screenShotCaptureCallback; // 屏幕截屏回调
    /**
     * Main-looper handler passed to both observers when they are constructed.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    // android 10 及以上contentResolver查询的列，其中WIDTH 和 HEIGHT 字段在API 16 以后才有
    private String[] MEDIA_PROJECTIONS_API_16 = {
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_ADDED,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT};

    // android 10 以下contentResolver查询的列
    private String[] MEDIA_PROJECTIONS = {
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_ADDED};

    // 截屏文件路径中的关键字
    private String[] KEYWORDS = {
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap"};

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static ScreenShotMonitor getInstance() {
        if (INSTANCE == null) {
            synchronized (ScreenShotMonitor.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ScreenShotMonitor();
                }
            }
        }
        return INSTANCE;
    }

    public long getStartListenTime() {
        return startListenTime;
    }

    public Activity getActivity() {
        return activityWeakReference == null ? null : activityWeakReference.get();
    }

    /**
     * Stores the activity on every call, but registers observers only when neither listening flag
     * is set, so repeated calls do not stack duplicate observers. Does nothing if the weak
     * reference is already cleared.
     */
    public void startListen(WeakReference<Activity> activity) {
        if (activity.get() != null) {
            this.activityWeakReference = activity;
            if (!isHasScreenShotListen && !isHasScreenShotCaptureCallback) {
                String permissionStorage = Manifest.permission.READ_EXTERNAL_STORAGE;
                // From Android 13, image reads need READ_MEDIA_IMAGES instead of
                // READ_EXTERNAL_STORAGE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // android 13
                    permissionStorage = Manifest.permission.READ_MEDIA_IMAGES;
                }

                try {
                    // Without the permission nothing is registered and the flag stays false, so a
                    // later call can retry once permission is granted; no permission is requested
                    // here.
                    if (ContextCompat.checkSelfPermission(activity.get(), permissionStorage) ==
                            PackageManager.PERMISSION_GRANTED) {
                        registerObserver(activity.get());
                    }
                } catch (Exception e) {
                    Log.e("Screenshot-", e.toString());
                }
            }
        }
    }

    /**
     * Clearing the activity first makes any later handleMediaContentChange return early. If the
     * passed reference is already cleared, neither the stored activity nor the registrations are
     * touched.
     */
    public void stopListen(WeakReference<Activity> activity) {
        if (activity.get() != null) {
            this.activityWeakReference = null;
            if (isHasScreenShotListen) {
                unregisterObserver(activity.get());
            }

            if (isHasScreenShotCaptureCallback) {
                unregisterCallback(activity.get());
            }
        }
    }

    /**
     * 注册监听
     */
    private void registerObserver(Activity activityContext) {
        // Observers are created per registration and dropped on unregister, so each listen cycle
        // gets fresh instances.
        internalObserver = new ScreenShotMediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, uiHandler);
        externalObserver = new ScreenShotMediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, uiHandler);
        // Stamped before registering so any image added before listening began fails the
        // creation-time check.
        startListenTime = System.currentTimeMillis();
        if (internalObserver != null) {
            // notifyForDescendants is true only above Android 9, so on Android 10 and later,
            // changes to individual item URIs under the table also notify.
            activityContext.getApplicationContext().getContentResolver()
                    .registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                            Build.VERSION.SDK_INT > Build.VERSION_CODES.P,
                            internalObserver);
        }

        if (externalObserver != null) {
            activityContext.getApplicationContext().getContentResolver()
                    .registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            Build.VERSION.SDK_INT > Build.VERSION_CODES.P,
                            externalObserver);
        }

        isHasScreenShotListen = true;
        Logger.print("ScreenShotMonitor", "registerObserver");
    }

    /**
     * 取消监听
     */
    private void unregisterObserver(Activity activityContext) {
        // Failures are only logged; the flag and start time below are reset regardless, so the
        // monitor always ends up reporting itself as not listening.
        try {
            if (internalObserver != null) {
                activityContext.getContentResolver().unregisterContentObserver(internalObserver);
            }

            if (externalObserver != null) {
                activityContext.getContentResolver().unregisterContentObserver(externalObserver);
            }

            internalObserver = null;
            externalObserver = null;
        } catch (Exception e) {
            Logger.print("ScreenShotMonitor", "unregisterObserver", e);
        }

        isHasScreenShotListen = false;
        startListenTime = 0;

        Logger.print("ScreenShotMonitor", "unregisterObserver");
    }

    /**
     * 注册监听，仅限android 14以上可用。
     */
    private void registerCallback(Activity activityContext) {
        // Requires Android 14 and the callback object built in the constructor, which is null on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && screenShotCaptureCallback != null) {
            activityContext.registerScreenCaptureCallback(activityContext.getMainExecutor(), new Activity.ScreenCaptureCallback() {
                @Override
                public void onScreenCaptured() {
                    handleScreenShot(null);
                }
            });
            isHasScreenShotCaptureCallback = true;
        }
    }

    /**
     * 取消监听，仅限android 14以上可用。
     */
    private void unregisterCallback(Activity activityContext) {
        // On failure the flag is still cleared, so a later startListen is not blocked by it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && screenShotCaptureCallback != null) {
            try {
                activityContext.unregisterScreenCaptureCallback((Activity.ScreenCaptureCallback) screenShotCaptureCallback);
                isHasScreenShotCaptureCallback = false;
                startListenTime = 0;
            } catch (Exception e) {
                isHasScreenShotCaptureCallback = false;
                Logger.print("ScreenShotMonitor", "unregisterCallback", e);
            }
        }
    }

    public void setDispatcher(Dispatcher<String> dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Takes the URI of the table that changed and reports only when its newest image passes the
     * path, time and size filters, returning silently at the first failed check.
     */
    public void handleMediaContentChange(Uri contentUri) {
        if (getActivity() == null) {
            return;
        }

        // Measured lazily because it needs a live activity, which was checked just above.
        if (screenRealSize == null) {
            screenRealSize = getRealScreenSize();
        }

        String data;
        Long dateAdded;
        int width;
        int height;
        Cursor cursor = null;
        try {
            // A query exception is logged and then treated like an empty result below.
            cursor = getContentResolverCursor(contentUri);
        } catch (Exception e) {
            Logger.print("ScreenShot", "handleMediaContentChange exception", e);
        }

        // The query returns at most one row, the newest by DATE_MODIFIED, so only the first row is
        // examined.
        if (cursor == null || !cursor.moveToFirst()) {
            Logger.print("ScreenShot", "handleMediaContentChange", cursor != null);
            if (cursor != null) {
                cursor.close();
            }
            return;
        }

        int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        int dateAddedIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED);
        int widthIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH);
        int heightIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT);

        data = cursor.getString(dataIndex);
        // Rejects before reading anything else when the path has no screenshot keyword.
        if (!isFilePathLegal(data)) {
            cursor.close();
            return;
        }

        dateAdded = cursor.getLong(dateAddedIndex);

        // The delay in seconds is only logged; the real window check below works in milliseconds.
        long delay = (System.currentTimeMillis() / 1000) - dateAdded;
        Logger.print("ScreenShot", "handleMediaContentChange", delay);
        // DATE_ADDED is in seconds, so it is scaled to milliseconds to match startListenTime.
        if (!isFileCreationTimeLegal(dateAdded * 1000, startListenTime)) {
            cursor.close();
            return;
        }

        // The pre-Android 10 query omits WIDTH and HEIGHT, so getColumnIndex gives -1 and the size
        // comes from decoding only the bounds of the file at the DATA path, without loading its
        // pixels.
        if (widthIndex >= 0 && heightIndex >= 0) {
            width = cursor.getInt(widthIndex);
            height = cursor.getInt(heightIndex);
        } else {
            // API 16 之前，不存在 width 和 height
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(data, options);
            width = options.outWidth;
            height = options.outHeight;
        }
        cursor.close();

        // 以第一张为准
        if (width == 0 || height == 0) {
            // A zero dimension gives no usable size, so the change is ignored.
            return;
        }

        // Rejects only if the image exceeds the screen in both orientations. With a 1080x2400
        // screen, a 2400x1080 landscape shot passes because the swapped test (1080 > 1080 or 2400
        // > 2400) is false, while 1200x2500 is rejected since it is too large either way.
        if ((width > screenRealSize.x || height > screenRealSize.y)
                && (height > screenRealSize.x || width > screenRealSize.y)) {
            return;
        }

        Logger.print("ScreenShot", "handleMediaContentChange handleScreenShot");
        handleScreenShot(data);
    }

    private Point getRealScreenSize() {
        // The Point is created before the lookup, so if the window-service lookup fails the method
        // returns it unset at 0,0 rather than null.
        Point screenSize = null;
        try {
            screenSize = new Point();
            Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // API 17 and later report the full physical size; older versions try getRawWidth and
            // getRawHeight by reflection and fall back to the app-visible width and height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(screenSize);
            } else {
                // For JellyBeans and below
                try {
                    Method mGetRawW = Display.class.getMethod("getRawWidth");
                    Method mGetRawH = Display.class.getMethod("getRawHeight");
                    screenSize.set(
                            (Integer) mGetRawW.invoke(display),
                            (Integer) mGetRawH.invoke(display)
                    );
                } catch (Exception e) {
                    screenSize.set(display.getWidth(), display.getHeight());
                }
            }
        } catch (Exception e) {

        }

        return screenSize;
    }

    private Cursor getContentResolverCursor(Uri uri) {
        // Android 10 and later take sort and limit as query-argument Bundle keys, while older
        // versions append "limit 1" to the sort-order string. Both sort by DATE_MODIFIED newest
        // first and return one row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Bundle queryArgs = new Bundle();
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Images.Media.DATE_MODIFIED});
            queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
            queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
            return getActivity().getContentResolver().query(uri, MEDIA_PROJECTIONS_API_16, queryArgs, null);
        }

        return getActivity().getContentResolver().query(uri, MEDIA_PROJECTIONS, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc limit 1");
    }

    /**
     * filePath is null when the call comes from the screen-capture callback, which supplies no
     * file. Without a dispatcher the event is dropped.
     */
    public void handleScreenShot(String filePath) {
        if (dispatcher != null) {
            DispatcherManager.getInstance().onSuccess(dispatcher, "success", filePath);
        }
    }

    /**
     * 判断文件路径是否含有关键字
     */
    private boolean isFilePathLegal(String path) {
        // Case-insensitive substring match: /DCIM/Screenshots/Screenshot_1.png lowercases to
        // contain "screenshot" and passes. A null or empty path gives false.
        boolean isSnapshot = false;
        if (path != null && !TextUtils.isEmpty(path)) {
            path = path.toLowerCase(Locale.getDefault());
            for (String keyword : KEYWORDS) {
                if (path.contains(keyword)) {
                    isSnapshot = true;
                    break;
                }
            }
        }

        return isSnapshot;
    }

    /**
     * 判断文件创建时间是否合法
     */
    private boolean isFileCreationTimeLegal(final Long fileCreationTime, final Long startListenTime) {
        // Both arguments are in milliseconds, but creation is compared in whole seconds because
        // DATE_ADDED has no milliseconds. Start 1,000,500 ms and a file added at 1000 s (1,000,000
        // ms) give 1000 >= 1000, which passes. The file must also be at most MAX_COST_TIME old, so
        // at now = 1,012,000 ms the same file fails.
        return fileCreationTime != null && startListenTime != null &&
                fileCreationTime / 1000 >= startListenTime / 1000 &&
                System.currentTimeMillis() - fileCreationTime <= MAX_COST_TIME;
    }

    /**
     * Builds the callback object only on Android 14 and later, leaving it null elsewhere, which
     * turns both callback methods into no-ops.
     */
    public ScreenShotMonitor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            screenShotCaptureCallback = new Activity.ScreenCaptureCallback() {
                @Override
                public void onScreenCaptured() {
                    handleScreenShot(null);
                }
            };
        }
    }

}
