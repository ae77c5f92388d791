/*
 * Resolves an ad offer's link to a store link for an expected package, opens it, and then closes
 * the dialog. It first checks a one-day on-disk cache keyed by offer id, then tests the offer URL
 * itself, and otherwise shows the dialog and loads the URL in a hidden WebView whose client passes
 * each redirect to handleRedirect. A redirect containing ".apk" sets downloadPending, so that
 * onPageFinished starts DownloadTask, which saves the file in the cache directory and opens the
 * installer through a FileProvider. A MarketLauncher posted with a 15-second delay opens the
 * package's store page if nothing resolves first.
 */
package com.branenex.offersrings.linkfinder;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.branenex.android.sdk.R;
import com.branenex.offersrings.log.Logger;
import com.branenex.offersrings.entity.OffersRingAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LinkFinderDialog extends Dialog {

    private WebView webView;
    /**
     * Counts reloads of the offer URL after load errors. After three reloads, onReceivedError
     * stops reloading and tests the failing URL instead. Nothing resets it, so the count carries
     * over to later showOffer calls on the same dialog.
     */
    private int redirectCount = 0;
    private Callback listener;
    /**
     * Set together with downloadPending by handleRedirect, and read by onPageFinished when it
     * starts the download.
     */
    private String apkUrl = "";
    private Context context;
    private boolean downloadPending = false;
    /**
     * Holds the result of the latest shouldOverrideUrlLoading call; onPageFinished closes the
     * dialog while it is true.
     */
    private boolean urlHandled = false;
    /**
     * Created on the thread that builds the dialog, so the timeout runnable is posted to that
     * thread's looper.
     */
    Handler handler = new Handler();
    MarketLauncher marketLauncher = new MarketLauncher();
    /**
     * Set by showOffer. While it is null, handleRedirect only logs and reports the URL as handled.
     */
    private OffersRingAd offer;

    public LinkFinderDialog(Context context, Callback listener) {
        this(context, listener, R.layout.dialog_link_finder);
    }

    /**
     * The layout must contain a WebView with id web_view. It stays GONE, so pages load without
     * being seen.
     */
    public LinkFinderDialog(Context context, Callback listener, int layout) {

        super(context, R.style.DialogLinkFinder);
        View view = getLayoutInflater().inflate(layout, null);

        setContentView(view);
        this.listener = listener;
        this.context = context;
        webView = (WebView) view.findViewById(R.id.web_view);
        webView.setVisibility(View.GONE);

        // Stops any page still loading when the dialog goes away, so no further redirects reach
        // the client.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (webView != null)
                    webView.stopLoading();
            }
        });

        // Cancelling, for example through back, still reports completion to the caller.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                notifyListener();
            }
        });
    }

    /**
     * dismiss() nulls the listener, so any call after dismissal does nothing.
     */
    private void notifyListener() {
        if (listener != null)
            listener.onFinished();
    }

    /**
     * Returns false only when an offer is set and the URL is not a store link for packageName;
     * otherwise it returns true. On a match, it caches the link, opens it, cancels the timeout,
     * notifies, and closes.
     */
    private boolean handleRedirect(String requestedUrl, String packageName) {
        boolean marketUrlFound = true;

        if (offer != null) {

            String validMarketUrl = toMarketUrl(requestedUrl, packageName);

            if (validMarketUrl != null) {
                Logger.debug("checkStart, valid, Url = " + validMarketUrl);

                cacheUrl(offer.getId(), validMarketUrl);

                openPlayUrl(validMarketUrl);

                handler.removeCallbacks(marketLauncher);// remove from queue if it was placed
                notifyListener();
                closeDialog();

            } else {
                Logger.debug("checkStart, not valid, Url = " + requestedUrl);
                if (requestedUrl.toLowerCase().contains(".apk")) {
                    Logger.debug("apk is found");
                    downloadPending = true;
                    apkUrl = requestedUrl;
                }
                marketUrlFound = false;
            }
        } else {
            Logger.debug("checkStart, offersRinAd = null, Url = " + requestedUrl);
        }

        return marketUrlFound;
    }

    /**
     * Prunes the cache file before the lookup. Entries older than one day are removed and the map
     * is written back, and then the map is read again to find this offer. Any read or write
     * failure is caught and yields null.
     */
    private String getCachedUrl(String offerId) {

        String resolvedUrl = null;

        long currentTime = System.currentTimeMillis();

        try {
            HashMap<String, CachedLink> previouslyResolvedUrls = (HashMap<String,
                    CachedLink>) CacheStore.readObject(context, "resolved_url");
            Iterator<Map.Entry<String, CachedLink>> iterator = previouslyResolvedUrls.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, CachedLink> pair = iterator.next();
                long gap = currentTime - pair.getValue().getTime();
                Logger.debug("Link: " + pair.getValue().getUrl() + " / Link time: " + gap);
                // Example: an entry cached 25 hours ago is removed, while one cached 23 hours ago
                // stays.
                if (gap > DateUtils.DAY_IN_MILLIS) iterator.remove();
            }

            CacheStore.writeObject(context, "resolved_url", previouslyResolvedUrls);

            CachedLink link = ((HashMap<String, CachedLink>) CacheStore
                    .readObject(context, "resolved_url"))
                    .get(offerId);

            // An entry exactly one day old is not removed above, but it fails this strict check,
            // so it is not returned.
            if ((link != null) && (((currentTime - link.getTime()) < DateUtils.DAY_IN_MILLIS)))
                resolvedUrl = link.getUrl();

        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }

        return resolvedUrl;
    }

    /**
     * Read-modify-write of the whole map. If the read fails, it starts from an empty map, and that
     * map then replaces the stored one. An existing entry for the same offer is overwritten with a
     * fresh timestamp.
     */
    private void cacheUrl(String offerId, String cachedUrl) {

        long currentTime = System.currentTimeMillis();

        HashMap<String, CachedLink> previouslyResolvedUrls = new HashMap<>();

        try {
            previouslyResolvedUrls = (HashMap<String, CachedLink>) CacheStore
                    .readObject(context, "resolved_url");

        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }

        previouslyResolvedUrls.put(offerId, new CachedLink(offerId, cachedUrl, currentTime));

        try {
            CacheStore.writeObject(context, "resolved_url", previouslyResolvedUrls);

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the cached link of the current offer, if there is one.
     */
    private boolean openCachedLink() {

        boolean isCachedUrl = false;

        // offer must already be set; showOffer assigns it before calling this method.
        String resolvedUrl = getCachedUrl(offer.getId());

        if (!TextUtils.isEmpty(resolvedUrl)) {

            Logger.debug("checkIsCached, Url cached = " + resolvedUrl);

            isCachedUrl = true;
            openPlayUrl(resolvedUrl);
            handler.removeCallbacks(marketLauncher);// remove from queue if it was placed
            notifyListener();
            closeDialog();
        }

        return isCachedUrl;
    }

    private String toMarketUrl(String url, String packageName) {
        String marketUrl = null;

        if (url.contains("details?id=") && url.contains("referrer=")) {
            Logger.debug("isValidUrl, Market link found");

            String playPackageId, playReferrer;

            int indexOfPackage = url.indexOf("details?id=");

            String playPackage = url.substring(indexOfPackage + "details?id=".length());

            playPackageId = playPackage.substring(0, playPackage.indexOf("&"));

            int indexOfReferrer = url.indexOf("referrer=");
            playReferrer = url.substring(indexOfReferrer + "referrer=".length());

            Logger.debug("isValidUrl, package:" + playPackageId + " / referrer:" + playReferrer);

            // A store link for a different package gives null, so the WebView keeps following
            // redirects.
            if (packageName.equals(playPackageId)) {
                if (!url.contains("market://") && url.contains("https://play.google.com/store/apps/")) {
                    marketUrl = url.replaceAll("https://play.google.com/store/apps/", "market://");
                } else
                    marketUrl = url;

            }
        }

        return marketUrl;
    }

    private void closeDialog() {
        // When the dialog was never shown, for example after a cache hit, there is nothing to
        // dismiss.
        if (this.isShowing()) {

            Logger.debug("closeDialog");

            // Dismisses one second later on a Handler for the calling thread, so the store
            // activity can start before the dialog closes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        LinkFinderDialog.this.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000L);
        }
    }

    /**
     * Fallback that showOffer posts with a 15-second delay. It opens the store page for
     * packageName without the offer's referrer.
     */
    private class MarketLauncher implements Runnable {

        /**
         * Set by showOffer just before the runnable is posted.
         */
        public String packageName;

        @Override
        public void run() {

            String launchUrl = "market://details?id=" + packageName;

            // Fallback: open the store page of the package directly
            Intent mIntent = new Intent(Intent.ACTION_VIEW);
            mIntent.setData(Uri.parse(launchUrl));
            handler.removeCallbacks(marketLauncher);// remove from queue if it was placed
            notifyListener();
            closeDialog();
            try {
                context.startActivity(mIntent);
            } catch (ActivityNotFoundException e) {
                Logger.debug("No Activity to resolve this Intent");
            }
        }
    }

    public void openPlayUrl(String url) {
        Logger.debug("openPlay, open Url = " + url);

        Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starts the activity only when one resolves for the URL; otherwise it only logs.
        if (context.getPackageManager().resolveActivity(mIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            context.startActivity(mIntent);
        } else {
            Logger.debug("No Activity to resolve this Intent");
        }
    }

    /**
     * Tries the steps in order: a cached link, the offer URL itself, and then the WebView redirect
     * chain. Each earlier success returns before the dialog is shown.
     */
    public void showOffer(final String packageName, OffersRingAd offersRingAd) {

        offer = offersRingAd;

        final String appUrl = offersRingAd.getAppUrl();

        if (!openCachedLink()) {
            // If the offer URL itself points to an APK, this call sets downloadPending, and the
            // WebView load below leads onPageFinished to start the download.
            if (!handleRedirect(appUrl, packageName)) {
                this.show();
                // Lets script in the loaded pages run, including any redirects it issues.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onLoadResource(WebView view, String url) {
                        Logger.debug("onLoadResource, url = " + url);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {

                        Logger.debug("onPageFinished,  url = " +
                                url + " , handleUrl = " + urlHandled);

                        if (downloadPending) {
                            Toast.makeText(context.getApplicationContext(), "Download started", Toast.LENGTH_SHORT).show();
                            new DownloadTask(context, apkUrl).execute();
                            handler.removeCallbacks(marketLauncher);// remove from queue if it was placed
                            notifyListener();
                            closeDialog();
                        }
                        if (urlHandled) {
                            handler.removeCallbacks(marketLauncher);// remove from queue if it was placed
                            notifyListener();
                            closeDialog();
                        }
                        // Cleared after each page finishes, so a later page does not start the
                        // download again.
                        downloadPending = false;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Logger.debug("shouldOverrideUrlLoading, Loading url:" + url);

                        // Returning true keeps the WebView from loading a URL that has been
                        // resolved; false lets the redirect continue.
                        urlHandled = handleRedirect(url, packageName);
                        Logger.debug("shouldOverrideUrlLoading, mHandleUrl:" + urlHandled);

                        return urlHandled;
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);

                        Logger.debug("onReceivedError, Error loading url = " + failingUrl);
                        Logger.debug("onReceivedError, original url = " + appUrl);

                        // Example: the first three errors reload appUrl and raise redirectCount
                        // from 0 to 3. The fourth error tests the failing URL, for example a
                        // scheme the WebView cannot load.
                        if (redirectCount < 3) {
                            Logger.debug("onReceivedError, load again url = " + appUrl);
                            webView.loadUrl(appUrl);
                            redirectCount++;

                        } else {

                            if (handleRedirect(failingUrl, packageName)) {
                                handler.removeCallbacks(marketLauncher);// remove from queue if it was placed
                                closeDialog();
                            }
                        }
                    }
                });

                // Removes the runnable first, so only one timeout is ever pending.
                handler.removeCallbacks(marketLauncher);// remove from queue if it was placed
                marketLauncher.packageName = packageName;
                handler.postDelayed(marketLauncher, 15000L);

                Logger.debug("Fetching app from examplenetwork.");

                // Load the offer url; redirects are intercepted by the client above
                webView.loadUrl(appUrl);
            }
        }
    }

    @Override
    public void dismiss() {
        // removing listener references
        listener = null;
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        // When the dialog is cancelable, this cancels it, and the cancel listener then notifies
        // the caller.
        super.onBackPressed();
        handler.removeCallbacks(marketLauncher);// remove from queue if it was placed
        closeDialog();
    }

    /**
     * Downloads the apk with a progress notification and opens it for installation.
     */

    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private String url = "";
        private PowerManager.WakeLock wakeLock;
        private NotificationCompat.Builder mNotifyBuilder;
        private NotificationManager mNotifyManager;

        public DownloadTask(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        protected String doInBackground(String... sUrl) {

            InputStream input = null;
            OutputStream output = null;

            HttpURLConnection connection = null;

            try {

                // Create Url Connection.
                URL realUrl = new URL(url);

                connection = (HttpURLConnection) realUrl.openConnection();

                connection.connect();

                // Any status other than 200 becomes the error text shown by onPostExecute.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // This is -1 when the server sends no length, and then no progress is published.
                int fileLength = connection.getContentLength();

                // create file local, in the app's own cache where no other app can replace it
                File file = new File(context.getCacheDir(), "appOffer.apk");

                // Makes the file readable by all users.
                file.setReadable(true, false);

                input = connection.getInputStream();
                output = new FileOutputStream(file);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {

                    // allow canceling
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....

                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength));

                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // The exception text becomes the error result.
                return e.toString();

            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pM = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial lock keeps the CPU running while the screen is off, until onPostExecute
            // releases it.
            wakeLock = pM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();

            // Notification to download in progress
            mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String downloadingMsg = "Download in progress";
            mNotifyBuilder = new NotificationCompat.Builder(context);
            mNotifyBuilder
                    .setContentTitle("App Download")
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(downloadingMsg))
                    .setContentText(downloadingMsg)
                    .setTicker(downloadingMsg);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

            super.onProgressUpdate(progress);
            mNotifyBuilder.setProgress(100, progress[0], false);
            // Notification id 1 is updated in place and removed with the same id in onPostExecute.
            mNotifyManager.notify(1, mNotifyBuilder.build());

        }

        @Override
        protected void onPostExecute(String result) {

            wakeLock.release();
            mNotifyManager.cancel(1);

            // A non-null result is an error message from doInBackground.
            if (result != null) {
                Toast.makeText(context, "Download error: " + result, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "File downloaded", Toast.LENGTH_SHORT).show();

                // auto Install or open
                File file = new File(context.getCacheDir(), "appOffer.apk");

                try {
                    // The installer reads the file through the app's FileProvider, with a grant
                    // for this intent alone.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    // The authority is the host package name plus ".offersrings.fileprovider", and
                    // it must match a FileProvider declared by the host app. getUriForFile throws
                    // otherwise, and the catch below only logs whether the file exists.
                    intent.setDataAndType(FileProvider.getUriForFile(context,
                            context.getPackageName() + ".offersrings.fileprovider", file),
                            "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
				} catch (Exception e) {
					if (file.exists())
						Logger.debug("file exists");
					else
						Logger.debug("file doesnt exists");
				}
			}

		}
	}

    public interface Callback {
        /**
         * Called when the flow ends: a link is opened, a download starts, the timeout fires, or
         * the dialog is cancelled.
         */
        void onFinished();
    }
}
