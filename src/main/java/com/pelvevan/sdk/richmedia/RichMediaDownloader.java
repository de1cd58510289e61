/*
 * Downloads the portrait and landscape images of rich-media banners one at a time and caches each
 * as a PNG in the SDK cache directory. download queues {bannerId, url, orientation} entries, and
 * startDownload works on the head of the queue. It skips the head when the URL is null or the PNG
 * already exists. Otherwise it runs a BitmapDownloaderTask that fetches the image to a .tmp file
 * in the background, decodes it scaled down toward the screen size and writes it as a PNG. On
 * completion a listener removes the head and starts the next entry. The isDownloading flag keeps
 * to one task at a time across the single shared instance.
 */
package com.pelvevan.sdk.richmedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.general.AMUtils;
import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.jsonrpc.items.AMRichmediaBanner;
import com.pelvevan.sdk.jsonrpc.items.ContentUrlItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class RichMediaDownloader {

    private static final String TAG = "AM_RichMediaDownloader";
    /**
     * The head entry is the one in progress; it is removed only after it finishes or is skipped.
     */
    private List<String[]> queue = new ArrayList<String[]>();
    private static RichMediaDownloader instance;
    /**
     * True while a task for the head entry runs; during that time, download calls only add to the
     * queue.
     */
    private boolean isDownloading;

    private RichMediaDownloader() {

    }

    /**
     * Created on first call and reused after that, so every caller shares one queue and one
     * isDownloading flag.
     */
    public static RichMediaDownloader getInstance() {
        if (instance == null) {
            instance = new RichMediaDownloader();
        }
        return instance;
    }

    /**
     * A banner with a content URL item always adds two entries, portrait then landscape, even when
     * one of the URLs is null; startDownload later skips those. Null banners and banners without a
     * content URL item are logged and dropped. An empty list just calls startDownload.
     */
    public void download(List<AMRichmediaBanner> banners) {
        for (AMRichmediaBanner banner : banners) {
            if (banner != null && banner.getContentUrl() != null) {
                String bannerId = String.valueOf(banner.getBannerContentId());

                ContentUrlItem currentBanner = banner.getContentUrl();
                String portraitUrl = currentBanner.getPortrait();
                String landscapeUrl = currentBanner.getLandscape();

                queue.add(new String[] { bannerId, portraitUrl, "portrait" });
                queue.add(new String[] { bannerId, landscapeUrl, "landscape" });

            } else {
                AMLogger.e(TAG, "banner or getContentUrl is null");
            }
        }
        startDownload();
    }

    /**
     * Only starts work when idle. Each finished or skipped entry calls back into this method,
     * which walks the queue until it is empty.
     */
    private void startDownload() {
        if (queue != null && queue.size() > 0) {
            if (isDownloading) {
                AMLogger.d(TAG, "Now is downloading file. Add images to queue");
            } else {
                isDownloading = true;
                String[] item = queue.get(0);
                String bannerId = item[0];
                String url = item[1];
                String orientation = item[2];
                // A null URL or an existing PNG counts as done: the head is removed, the flag
                // cleared, and the next entry tried straight away.
                if (url == null || isExists(bannerId, orientation)) {
                    AMLogger.d(TAG, "finish download for bannerId: " + bannerId + " " + orientation);
                    queue.remove(0);
                    isDownloading = false;
                    startDownload();
                    return;
                }
                AMLogger.d(TAG, "start download for bannerId: " + bannerId + " " + orientation);
                BitmapDownloaderTask bitmapDownloaderTask = new BitmapDownloaderTask();
                // finish runs from onPostExecute. Because only one task runs and download only
                // appends, index 0 is still the entry this task was started for.
                bitmapDownloaderTask.setBitMapDownloaderListener(new BitMapDownloaderListener() {
                    @Override
                    public void finish() {
                        String[] item = queue.remove(0);
                        String bannerId = item[0];
                        String orientation = item[2];
                        AMLogger.d(TAG, "finish download for bannerId: " + bannerId + " " + orientation);
                        isDownloading = false;
                        startDownload();
                    }
                });
                // The parameter order (url, bannerId, orientation) matches what doInBackground
                // reads.
                bitmapDownloaderTask.execute(new String[]{url, bannerId, orientation});
                return;
            }
        } else {
            AMLogger.d(TAG, "Finish download banners");
        }
    }

    /**
     * GETs imageUrl with a 5-second connect timeout and copies the body to
     * "<bannerId>_<orientation>_.tmp" in the cache directory. Returns true only after the whole
     * stream is written. A malformed URL or any I/O failure returns false.
     */
    private boolean downloadTempFile(String imageUrl, String bannerId, String orientation) {
        try {
            URL url = new URL(imageUrl);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("GET");
            InputStream inputStream = connection.getInputStream();
            String fileTmpName = bannerId + "_" + orientation + "_.tmp";

            File cacheFile = new File(PelveVanSdk.getCacheDirectory(), fileTmpName);

            FileOutputStream outputStream = new FileOutputStream(cacheFile);

            byte buffer[] = new byte[1024];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();

            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Decodes the temp file in two passes: first bounds only, then a full decode with a sample
     * size fitted to the screen size from AMUtils. Returns null if the temp file is missing. The
     * temp file is deleted after decoding whether or not decoding succeeded.
     */
    private Bitmap resizeImage(String bannerId, String orientation) {
        String fileTmpName = bannerId + "_" + orientation + "_.tmp";

        File cacheFile = new File(PelveVanSdk.getCacheDirectory(), fileTmpName);
        if (!cacheFile.exists() || !cacheFile.isFile()) {
            return null;
        }
        Point size = AMUtils.getInstance().getSize();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);

        options.inSampleSize = calculateInSampleSize(options, size.x, size.y);

        // Вновь кодируем с учетом вычислиной sampleSize
        options.inJustDecodeBounds = false;
        Bitmap image = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
        boolean delete = cacheFile.delete();
        AMLogger.e(TAG, "delete tmp file: " + fileTmpName + " " + delete);
        return image;
    }

    /**
     * For example, with height 2000, width 1200, reqHeight 800 and reqWidth 480, the halves are
     * 1000 and 600. Since 1000 > 800 and 600 > 480, the size becomes 2. Then 500 > 800 fails, so
     * the result is 2 and the image decodes at 1000x600. An image within the requested size on
     * both axes keeps 1.
     */
    private int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;


        if (height > reqHeight || width > reqWidth) {


            // Half of the original height and width
            final int heightRatio = height / 2;
            final int widthRatio = width / 2;

            // Largest power-of-two sample size that keeps both dimensions
            // larger than the requested height and width.
            while (heightRatio / inSampleSize > reqHeight && widthRatio / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }
        AMLogger.d(TAG, "height: " + height + " width: " + width + " isSampleSize: " + inSampleSize);
        return inSampleSize;

    }

    /**
     * Writes bmp as a PNG to file and removes the file when compression fails or throws.
     */
    private void writeFile(Bitmap bmp, File file) {
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument has no effect here. A partial file would
            // count as cached, so a failed write is deleted.
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 0, out)) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
        } finally {
            // Errors while closing are ignored; the write result has already been decided above.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Checks for the final PNG under the same name doInBackground writes; a leftover .tmp file
     * does not count.
     */
    private boolean isExists(String bannerId, String orientation) {
        String fileName = bannerId  + "_" + orientation + "_.png";
        File cacheFile = new File(PelveVanSdk.getCacheDirectory(), fileName);
        return cacheFile.exists() && cacheFile.isFile();
    }

    /**
     * Runs download, resize and PNG write off the main thread. The fields are filled from the
     * execute parameters.
     */
    private class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        String url;
        String bannerId;
        String orientation;
        BitMapDownloaderListener bitMapDownloaderListener;


        public void setBitMapDownloaderListener(BitMapDownloaderListener bitMapDownloaderListener) {
            this.bitMapDownloaderListener = bitMapDownloaderListener;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            url = params[0];
            bannerId = params[1];
            orientation = params[2];
            Bitmap bitmap = null;

            boolean successDownloadTmpFile = downloadTempFile(url, bannerId, orientation);

            if (successDownloadTmpFile) {
                bitmap = resizeImage(bannerId, orientation);
            }

            // bitmap is null when the download or decode failed. Nothing is cached, but the entry
            // still finishes and leaves the queue; a later download call queues it again, and it
            // is retried because no PNG exists.
            if (bitmap != null) {
                String fileName = bannerId + "_" + orientation + "_.png";
                File cacheFile = new File(PelveVanSdk.getCacheDirectory(), fileName);

                writeFile(bitmap, cacheFile);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if(bitMapDownloaderListener != null) {
                bitMapDownloaderListener.finish();
            }
        }
    }

    /**
     * Callback the task uses to tell startDownload that the head entry is done.
     */
    interface BitMapDownloaderListener {
        void finish();
    }
}
