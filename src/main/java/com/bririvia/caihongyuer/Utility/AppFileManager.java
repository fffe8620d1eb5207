/*
 * Manages app files on external storage: a MessageFiles saving directory under the app name,
 * sibling TempFiles and CachedMediaFiles folders, copies into the saving directory, and downloads
 * of user media with progress drawn on list item views. Directories are built lazily and cached in
 * fields, and the permission check is cached once it succeeds. Downloads are tracked in a map from
 * file id to a callback bundle, where the presence of a key means a download is running.
 * downLoadFileInUserApi starts a download, onBindViewHolder attaches callbacks for a view, and
 * onViewRecycled detaches them by storing null. The server's completion or error, or an error
 * callback, removes the key.
 */
package com.bririvia.caihongyuer.Utility;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import com.bririvia.caihongyuer.R;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;

public class AppFileManager {
    private AppController appController;
    /**
     * Cached only once true; a false result is worked out again on each call, so a permission
     * granted later is picked up.
     */
    private boolean hasPermissions = false;
    /**
     * Set by getSavingDirectory. Other methods call that method first and then read this field
     * directly.
     */
    private File directory;
    private File temporalyDirectory;
    /**
     * Keyed by file id. containsKey means a download is in progress, and a null value means it
     * runs with no view attached to report to.
     */
    private final HashMap<String, OnNextOnErrorOnCompleteConsumer> successOnErrorConsumerHashMap;
    private File mediaCacheDirectory;

    public AppFileManager(AppController appController) {
        this.appController = appController;
        this.successOnErrorConsumerHashMap = new HashMap<>();
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Only builds the path baseName + suffix inside TempFiles, e.g. ("img", ".jpg") gives
     * TempFiles/img.jpg; nothing is created on disk.
     */
    public File getTemporarlyFile(final String baseName, final String suffix) throws Exception {
        return new File(getTemporalyDirectory(), baseName + suffix);
    }


    /**
     * The base name is the current time in milliseconds, e.g. 1000 and ".png" give "1000.png". Two
     * calls in the same millisecond with the same suffix get the same path.
     */
    public File getTemporarlyFile(final String suffix) throws Exception {
        final long time = System.currentTimeMillis();
        return new File(getTemporalyDirectory(), time + suffix);
    }

    /**
     * Only a path is built; no file is created on disk.
     */
    public File createTemporarlyFile(String name) throws Exception {
        return new File(getTemporalyDirectory(), name);
    }


    /**
     * Only a path inside the saving directory is built; no file is created.
     */
    public File createFileInDirectory(String name) throws Exception {
        return new File(getSavingDirectory(), name);
    }

    /**
     * Calls getSavingDirectory first so that directory is set, then places TempFiles beside
     * MessageFiles. If that throws, TempFiles goes in the public Downloads folder instead. The
     * result is cached, so the choice holds for the life of this object.
     */
    private File getTemporalyDirectory() throws Exception {
        if (temporalyDirectory == null) {
            try {
                getSavingDirectory();
                this.temporalyDirectory = new File(directory.getParent() + File.separator + "TempFiles");

                if (!temporalyDirectory.exists()) {
                    temporalyDirectory.mkdirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
                final File downloadDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getCanonicalPath());
                this.temporalyDirectory = new File(downloadDirectory + File.separator + "TempFiles");
                if (!temporalyDirectory.exists()) {
                    temporalyDirectory.mkdirs();
                }
            }
        }
        return temporalyDirectory;
    }

    public void deleteAllTempFiles() {
        // Does nothing without storage permission. Otherwise it deletes each direct entry of
        // TempFiles on an I/O thread; listFiles returns null when the path is not a readable
        // directory, hence the null check.
        if (hasPermissions()) {
            Completable.fromAction(() -> {
                final File[] files = getTemporalyDirectory().listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }).subscribeOn(Schedulers.io()).subscribe(() -> {
                System.out.println("Deleted Temp Files");
            }, ex -> ex.printStackTrace());
        }
    }

    /**
     * Builds external storage / app_name string / MessageFiles once, creating the folders if
     * missing, and caches the result. getTemporalyDirectory and getMediaCacheDirectory rely on its
     * parent.
     */
    public File getSavingDirectory() throws Exception {
        if (directory == null) {
            directory = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator + appController.getString(R.string.app_name) + File.separator + "MessageFiles");
            if (!directory.exists()) {
                directory.mkdirs();
            }
        }

        return directory;
    }

    /**
     * Counts a file as present only if it exists and its length equals sizeBytes, so a partial
     * 500-of-1000-byte download counts as missing.
     */
    public boolean checkIfMessageFileExists(String fileReferenceId, long sizeBytes) {
        File file = getFile(fileReferenceId);
        return (file != null && file.length() == sizeBytes);
    }

    public boolean hasPermissions() {
        if (this.hasPermissions) {
            return true;
        }
        // Below API 23 (M) only the mounted state matters. From M on, WRITE_EXTERNAL_STORAGE must
        // also be granted.
        this.hasPermissions = !(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(appController, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && isExternalStorageWritable();
        return this.hasPermissions;

    }


    /**
     * Asks the media scanner to index the file by its file Uri; failures are only logged.
     */
    public void onFileDownloaded(File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            appController.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public File getFile(final String fileId) {
        // Returns null when permission is lacking, the directory cannot be built or the file does
        // not exist, so callers must handle null.
        try {
            if (hasPermissions()) {
                getSavingDirectory();
                File file = new File(directory, fileId);
                if (file.exists()) {
                    return file;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    public void saveUriInCache(final Uri uri, final String fileId, final Runnable onDone) {
        // Copies the content behind uri into the saving directory under fileId on an I/O thread,
        // then runs onDone on the main thread. On failure onDone is skipped and the error is only
        // printed.
        Completable.fromAction(() -> {
            getSavingDirectory();
            final FileOutputStream fileOutputStream = new FileOutputStream(new File(directory, fileId));
            final InputStream inputStream = appController.getContentResolver().openInputStream(uri);
            // openInputStream may return null; that case is turned into an error, so onDone does
            // not run.
            if (inputStream == null) {
                throw new RuntimeException("InputStream is null");
            }
            IOUtils.copy(inputStream, fileOutputStream);
            fileOutputStream.close();
            inputStream.close();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
            if (onDone != null) {
                onDone.run();
            }
        }, ex -> ex.printStackTrace());
    }

    public void saveFileInCache(final File fileToCache, final String fileId, final Runnable onDone) {
        // Same flow as saveUriInCache, but reads from a local file. An existing file named fileId
        // is overwritten, because FileOutputStream truncates it.
        Completable.fromAction(() -> {
            getSavingDirectory();
            final FileOutputStream fileOutputStream = new FileOutputStream(new File(directory, fileId));
            final FileInputStream inputStream = new FileInputStream(fileToCache);
            IOUtils.copy(inputStream, fileOutputStream);
            fileOutputStream.close();
            inputStream.close();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
            if (onDone != null) {
                onDone.run();
            }
        }, ex -> ex.printStackTrace());
    }

    public void deleteFileInSavingDirectory(String fileReferenceId) {
        try {
            // Goes through getFile, so nothing is deleted without permission or when the file is
            // absent.
            File file = getFile(fileReferenceId);
            if (file != null) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public File getMediaCacheDirectory() throws Exception {
        // Same scheme as getTemporalyDirectory: CachedMediaFiles sits beside MessageFiles, or
        // under Downloads if that fails, and is cached once built.
        if (mediaCacheDirectory == null) {
            try {
                getSavingDirectory();
                this.mediaCacheDirectory = new File(directory.getParent() + File.separator + "CachedMediaFiles");

                if (!mediaCacheDirectory.exists()) {
                    mediaCacheDirectory.mkdirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
                final File downloadDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getCanonicalPath());
                this.mediaCacheDirectory = new File(downloadDirectory + File.separator + "CachedMediaFiles");
                if (!mediaCacheDirectory.exists()) {
                    mediaCacheDirectory.mkdirs();
                }
            }
        }
        return mediaCacheDirectory;
    }

    public boolean checkIfFileIsDownloading(String fileName) {
        return successOnErrorConsumerHashMap.containsKey(fileName);
    }

    /**
     * Width shrinks as alpha grows: width × (1 − alpha). For example, width 200 with alpha 0.25
     * gives 150, and alpha 1.0 gives 0.
     */
    private void setProgressView(View downloadProgressView, float alpha, int downloadProgressWidth) {
        downloadProgressView.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = downloadProgressView.getLayoutParams();
        layoutParams.width = ((int) (downloadProgressWidth - (alpha * downloadProgressWidth)));
        downloadProgressView.setLayoutParams(layoutParams);
    }

    public void onBindViewHolder(final String fileApiId, final View downloadProgressView, final int downloadProgressWidth, final View downloadNeededView, final Action onComplete) {
        try {
            // Hides the download prompt and shows a full-width bar before progress arrives.
            downloadNeededView.setVisibility(View.INVISIBLE);
            if (downloadProgressView != null) {
                setProgressView(downloadProgressView, 0, downloadProgressWidth);
            }
            // Putting the entry marks the id as downloading and replaces any callbacks an earlier
            // view registered for it.
            successOnErrorConsumerHashMap.put(fileApiId, new OnNextOnErrorOnCompleteConsumer(info -> {
                if (downloadProgressView != null) {
                    setProgressView(downloadProgressView, info.percent_alpha, downloadProgressWidth);
                }
                // Only an exact 1.0 hides the bar; any other value leaves it visible at the
                // reduced width.
                if (info.percent_alpha == 1.0) {
                    if (downloadProgressView != null) {
                        downloadProgressView.setVisibility(View.INVISIBLE);
                    }
                }
            }, error -> {
                // An error shows the prompt again and removes the id, which ends its in-progress
                // state and allows a retry.
                downloadNeededView.setVisibility(View.VISIBLE);
                if (downloadProgressView != null) {
                    downloadProgressView.setVisibility(View.INVISIBLE);
                }
                successOnErrorConsumerHashMap.remove(fileApiId);
            }, onComplete));
        } catch (Exception e) {
            // If setting up the views throws, an already registered callback hears of the error
            // and the id is dropped.
            if (successOnErrorConsumerHashMap.containsKey(fileApiId)) {
                if (successOnErrorConsumerHashMap.get(fileApiId) != null) {
                    successOnErrorConsumerHashMap.get(fileApiId).onError(e);
                }
            }
            successOnErrorConsumerHashMap.remove(fileApiId);
        }
    }

    public void onViewRecycled(String fileApiId, View downloadProgressView, int downloadProgressWidth, View downloadNeededView) {
        // When a list item is reused mid-download, its views are reset. The entry is kept but set
        // to null, so the download goes on and stays marked in progress while its updates no
        // longer reach these views.
        if (checkIfFileIsDownloading(fileApiId)) {
            downloadNeededView.setVisibility(View.VISIBLE);
            successOnErrorConsumerHashMap.put(fileApiId, null);
            if (downloadProgressView != null) {
                setProgressView(downloadProgressView, 0, downloadProgressWidth);
                downloadProgressView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Holds the three callbacks of one download. A failure in onNext or onComplete is routed to
     * onError, and a failure inside onError is only printed.
     */
    private class OnNextOnErrorOnCompleteConsumer {
        private final Consumer<NetworkProgressInfo> onNext;
        private final Consumer<Throwable> onError;
        private final Action onComplete;

        public OnNextOnErrorOnCompleteConsumer(Consumer<NetworkProgressInfo> onNext, Consumer<Throwable> onError, Action onComplete) {
            this.onNext = onNext;
            this.onError = onError;
            this.onComplete = onComplete;
        }

        public void onComplete() {
            try {
                this.onComplete.run();
            } catch (Exception e) {
                onError(e);
            }
        }

        public void onError(Throwable ex) {
            ex.printStackTrace();
            try {
                this.onError.accept(ex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void onNext(NetworkProgressInfo info) {
            try {
                this.onNext.accept(info);
            } catch (Exception e) {
                onError(e);
            }
        }
    }

    /**
     * Downloads media/user/<fileApiId> into the saving directory. Without permission on API 23+,
     * it asks the parent activity for storage, camera and microphone access with request code 0
     * and starts nothing. A call for an id already in the map returns at once.
     */
    public void downLoadFileInUserApi(String fileApiId, View downloadProgressView, int downloadProgressWidth, View downloadNeededView, Activity parent, Action onComplete) {


        try {
            if (hasPermissions()) {
                if (checkIfFileIsDownloading(fileApiId)) {
                    return;
                }
                // Callbacks are registered before the request starts, so the first progress update
                // finds them.
                onBindViewHolder(fileApiId, downloadProgressView, downloadProgressWidth, downloadNeededView, onComplete);
                if (directory == null) {
                    getSavingDirectory();
                }
                if (directory == null) {
                    if (successOnErrorConsumerHashMap.containsKey(fileApiId)) {
                        if (successOnErrorConsumerHashMap.get(fileApiId) != null) {
                            successOnErrorConsumerHashMap.get(fileApiId).onError(new IllegalArgumentException("Directory is Null"));
                        }
                    }
                    successOnErrorConsumerHashMap.remove(fileApiId);
                    return;
                }
                final File file = new File(directory, fileApiId);

                // Each handler looks the id up in the map rather than capturing callbacks. A
                // bundle swapped in by a later onBindViewHolder, or nulled by onViewRecycled, is
                // therefore honoured.
                appController.serverDataHandler
                        .performSingleApiFileDownloadWithProgress("media/user/" + fileApiId, file, info -> {
                            if (successOnErrorConsumerHashMap.get(fileApiId) != null) {
                                successOnErrorConsumerHashMap.get(fileApiId).onNext(info);
                            }
                        }).subscribe(() -> {
                    // The containsKey guard skips completion if an error path already removed the
                    // id; otherwise the id is freed after onComplete, so the file can be fetched
                    // again later.
                    if (successOnErrorConsumerHashMap.containsKey(fileApiId)) {
                        if (successOnErrorConsumerHashMap.get(fileApiId) != null) {
                            successOnErrorConsumerHashMap.get(fileApiId).onComplete();
                        }
                        successOnErrorConsumerHashMap.remove(fileApiId);
                    }
                }, ex -> {
                    // Reports the failure to any attached callbacks and frees the id whether or
                    // not a view was attached.
                    if (successOnErrorConsumerHashMap.containsKey(fileApiId)) {
                        if (successOnErrorConsumerHashMap.get(fileApiId) != null) {
                            successOnErrorConsumerHashMap.get(fileApiId).onError(ex);
                        }
                    }
                    successOnErrorConsumerHashMap.remove(fileApiId);
                });

            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    parent.requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                            0);
                }
            }
        } catch (Exception e) {
            // Any exception while starting, such as from getSavingDirectory, is reported to the
            // callbacks and frees the id for a retry.
            if (successOnErrorConsumerHashMap.containsKey(fileApiId)) {
                if (successOnErrorConsumerHashMap.get(fileApiId) != null) {
                    successOnErrorConsumerHashMap.get(fileApiId).onError(e);
                }
            }
            successOnErrorConsumerHashMap.remove(fileApiId);
        }


    }
}
