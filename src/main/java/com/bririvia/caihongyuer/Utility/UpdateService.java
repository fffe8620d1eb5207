/*
 * Downloads an update APK from the "url" extra with DownloadManager and reports progress every
 * second through app.onDownloadUpdateProgress. onStartCommand registers a completion receiver and
 * then calls startDownload, which enqueues the request and starts polling. When the broadcast for
 * this download arrives, the receiver stops polling and reports 100. It then marks
 * "last_download_version" finished, unregisters itself, makes the file readable, and opens the
 * package installer only if the APK is signed like the installed app. The installer step is kept
 * in the static openInstallerRunnable so it can be run again after the service stops.
 */
package com.bririvia.caihongyuer.Utility;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.FileProvider;

import com.bririvia.caihongyuer.R;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class UpdateService extends Service {

    private BroadcastReceiver receiver;
    /**
     * The id returned by enqueue; completion broadcasts carrying any other id are ignored.
     */
    private Long downloadId;

    private String downloadUrl;
    private Disposable updateQueryDisposable;
    private static final String fileName = "caihongyuer.apk";
    /**
     * Static so it outlives the service; startDownload resets it to null, and it is set again only
     * after a completed download.
     */
    public static Runnable openInstallerRunnable;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Compares the archive's signing certificates with the installed package's. It returns false
     * when the archive can't be parsed or is unsigned, or when the package lookup fails.
     * Arrays.equals also requires the same count and order.
     */
    private boolean hasSameSignatureAsApp (File file) {
        PackageManager pm = getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installedInfo.signatures != null && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reads the JSON kept under "last_download_version", sets "finish" to true and writes it back
     * synchronously; a missing or malformed value is only printed.
     */
    private void saveLastDownloadVersion (Context context) {
        try {
            AppController app = (AppController) context.getApplicationContext();
            JSONObject lastDownloadVersionJSON = new JSONObject(app.appDataStore.getString("last_download_version"));
            lastDownloadVersionJSON = lastDownloadVersionJSON.put("finish", true);
            app.appDataStore.putStringInSharedPreferenceSync("last_download_version", lastDownloadVersionJSON.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Because START_STICKY is returned below, the system may restart the service with a null
        // intent; with no URL to fetch, it stops.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        downloadUrl = intent.getStringExtra("url");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                try {
                    // A broadcast without the extra reads as 0 and so does not match.
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0) != downloadId) {
                        return;
                    }

                    // Polling stops before 100 is reported, so a late tick can't send a smaller
                    // percentage afterwards.
                    if (updateQueryDisposable != null) {
                        updateQueryDisposable.dispose();
                        updateQueryDisposable = null;
                    }

                    AppController app = (AppController) context.getApplicationContext();
                    if (app.onDownloadUpdateProgress != null) {
                        app.onDownloadUpdateProgress.accept(100);
                        // Clearing the callback also makes any remaining poll ticks return early.
                        app.onDownloadUpdateProgress = null;
                    }

                    saveLastDownloadVersion(context);

                    // Unregistered after the first matching broadcast, so completion is handled
                    // once.
                    unregisterReceiver(receiver);

                    // Built the same way as the path deleted in startDownload.
                    File file = new File(Environment.getExternalStorageDirectory() + "/download/" + fileName);

                    // set file permission to 644
                    String[] command = {"chmod", "644", file.getPath()};
                    // 644 makes the file readable by group and others, so the installer can open
                    // it. The process isn't waited on, and a start failure is only printed.
                    ProcessBuilder builder = new ProcessBuilder(command);
                    try {
                        builder.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    openInstallerRunnable = () -> {
                        // On a signature mismatch nothing is opened and the user is not notified.
                        if (!hasSameSignatureAsApp(file)) {
                            return;
                        }
                        Intent fileIntent = new Intent(Intent.ACTION_VIEW);
                        fileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Uri fileUri;
                        if (Build.VERSION.SDK_INT >= 24) {
                            fileUri = FileProvider.getUriForFile(UpdateService.this.getApplicationContext(),
                                    "bririvia.xinqing.caihongyuer.provider", file);
                            fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            fileUri = Uri.fromFile(file);
                        }
                        fileIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");

                        // Starting an activity from the application context requires
                        // FLAG_ACTIVITY_NEW_TASK, which was added at 304.
                        app.startActivity(fileIntent);

                    };

                    openInstallerRunnable.run();

                    // Stops the service; onDestroy then disposes any remaining poll.
                    stopSelf();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        startDownload();
        return START_STICKY;
    }

    private void startDownload() {
        try {
            // Cleared so an installer step from an earlier download can't be rerun while this one
            // is pending.
            openInstallerRunnable = null;

            File file = new File(Environment.getExternalStorageDirectory() + "/download/" + fileName);

            // Removes a previous copy at the path that the completion handler opens.
            if (file.exists()) {
                file.delete();
            }

            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            request.setTitle(getResources().getString(R.string.app_name));
            request.setDescription("新版本下载中");
            request.setMimeType("application/vnd.android.package-archive");
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            if(Build.VERSION.SDK_INT >= 11) {
                request.allowScanningByMediaScanner();
                // The notification stays visible during the download and after it completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }

            downloadId = manager.enqueue(request);

            startProgressCheck(manager);
        }
        catch (Exception e) {
            e.printStackTrace();
            // A failed enqueue still marks the stored version as finished, the same as a completed
            // download.
            saveLastDownloadVersion(getApplicationContext());
        }
    }

    @Override
    public void onDestroy() {
        if (updateQueryDisposable != null) {
            updateQueryDisposable.dispose();
            updateQueryDisposable = null;
        }

        super.onDestroy();
    }

    private void startProgressCheck (final DownloadManager manager) {
        final AppController app = (AppController) getApplicationContext();
        final DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        // Ticks every second on the main thread, starting one second after subscribing; each tick
        // queries only this download's row.
        Observable.interval(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(final Disposable disposable) {
                if (updateQueryDisposable != null) {
                    updateQueryDisposable.dispose();
                }

                // A previous poll is disposed and replaced, so only one subscription runs at a
                // time.
                UpdateService.this.updateQueryDisposable = disposable;
            }

            @Override
            public void onNext(final Long aLong) {
                try {
                    // Without a listener the query is skipped, but the interval keeps ticking
                    // until it is disposed.
                    if (app.onDownloadUpdateProgress == null) {
                        return;
                    }

                    Cursor c = manager.query(query);
                    try {

                    if (c.moveToFirst()) {
                        int sizeIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                        int downloadedIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        long size = c.getInt(sizeIndex);
                        long downloaded = c.getInt(downloadedIndex);
                        double progress = 0;
                        // The total is -1 while unknown, which leaves progress at 0. For example,
                        // 3,000,000 of 12,000,000 bytes gives 25.0, which is passed on as 25.
                        if (size != -1) progress = downloaded*100.0 /size;

                        // Zero is never reported, so listeners see only positive percentages from
                        // polling and 100 from the completion receiver.
                        if (progress > 0) {
                            app.onDownloadUpdateProgress.accept((int)progress);
                        }
                    }
                    } finally {
                        c.close();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(final Throwable e) {
                // An interval never completes on its own; these handlers only clear the stored
                // disposable.
                if (updateQueryDisposable != null) {
                    updateQueryDisposable.dispose();
                    updateQueryDisposable = null;
                }
            }

            @Override
            public void onComplete() {
                if (updateQueryDisposable != null) {
                    updateQueryDisposable.dispose();
                    updateQueryDisposable = null;
                }
            }
        });
    }
}
