/*
 * Supplies team logo images as byte arrays, falling back to a blank image when no logo can be
 * found. getTeamLogo first tries a server URL built from the logo identifier, then the caller's
 * URL, then the blank image. Each URL goes through getLogoByUrl, which reads a file in the app
 * cache directory named after the encoded URL and downloads and caches the image only on a miss. A
 * cached file counts as fresh for 24 hours after it was last written.
 */
package com.sytezo.scoreswidget.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.sytezo.frameworks.utilities.ImageUtil;
import com.sytezo.frameworks.utilities.StackTraceUtil;
import com.sytezo.frameworks.utilities.StreamUtil;
import com.sytezo.frameworks.utilities.StringUtil;
import com.sytezo.frameworks.utilities.WebUtil;
import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

public class LogoManager {
    public static final String TAG = LogoManager.class.getName();

    /**
     * Supplies the server logo URL template and the log manager used for error reporting.
     */
    final IScoresFactory factory;

    public LogoManager(IScoresFactory factory) {
        this.factory = factory;
    }

    /**
     * Returns, in order of preference, the logo from the server template, the logo from url, or
     * the blank image. Exceptions from either lookup are logged and also end in the blank image.
     */
    public byte[] getTeamLogo(Context context, String logoIdentifier, String url) {
        byte[] ret = null;
        try {
            // Stays true when neither input has a value, so a request with no logo source does not
            // log a download error.
            boolean noAction = true;
            if (StringUtil.hasValue(logoIdentifier)) {
                noAction = false;
                // The template's {csnid} placeholder is replaced with the identifier and ?real=1
                // is appended. The whole string, query included, also becomes the cache key.
                ret = this.getLogoByUrl(context, this.factory.getScoresWidgetServerUrl(context, R.string.logoUrl)
                        .replace("{csnid}", logoIdentifier) + "?real=1");
            }
            // The caller's URL is tried only when the server lookup was skipped or produced
            // nothing.
            if (ret == null && StringUtil.hasValue(url)) {
                noAction = false;
                ret = this.getLogoByUrl(context, url);
            }
            if (ret == null) {
                if (!noAction) {
                    this.factory.getLogManager().logToFile(context, String.format("Error downloading team logo for %s", logoIdentifier));
                }
            }
        } catch (Exception ex) {
            this.factory.getLogManager().logToFile(context, "getTeamLogo exception:\n" + StackTraceUtil.getStackTrace(ex));
        }

        if (ret == null) {
            ret = this.getEmptyBitmap(context);
        }
        return ret;
    }

    /**
     * Returns cached bytes when a fresh file exists. Otherwise it downloads the logo, stores any
     * non-null result and returns it. A failed download gives null and is not cached, so the next
     * call tries the network again.
     */
    private byte[] getLogoByUrl(Context context, String url) throws UnsupportedEncodingException {
        if (StringUtil.isNullOrEmpty(url)) {
            return null;
        }
        String logoKey = this.getIconKey(url);
        byte[] ret = this.getCachedLogo(context, logoKey);

        if (ret != null) {
            Log.d(TAG, "getLogoByUrl(" + logoKey + "): Logo already cached");
        } else {
            try {
                ret = this.downloadLogo(new URI(url));
                if (ret != null) {
                    this.cacheLogo(context, logoKey, ret);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Turns a URL into a single file name: URL encoding escapes slashes, colons and query
     * characters, then dots are swapped, so a.b/c becomes a_b%2Fc.
     */
    private String getIconKey(String url) throws UnsupportedEncodingException {
        String logoKey = URLEncoder.encode(url, "UTF-8");
        // replace the . characters with underscores
        logoKey = logoKey.replace('.', '_');
        return logoKey;
    }

    private void cacheLogo(Context context, String fileName, byte[] data) {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            // Writing to an existing name replaces that file and renews its modification time,
            // which restarts its 24-hour freshness window.
            File f = new File(context.getCacheDir(), fileName);
            Log.d(TAG, "Caching logo to " + f.getAbsolutePath());
            fos = new FileOutputStream(f, false); // false means overwrite
            bos = new BufferedOutputStream(fos, data.length);
            bos.write(data);
            bos.flush();
        } catch (Exception ex) {
            // A write failure is only logged, and the caller still returns the downloaded bytes.
            Log.d(TAG, "Error caching logo " + fileName);
            ex.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null for a missing, stale or unreadable file, so every failure looks like a cache
     * miss to the callers.
     */
    private byte[] getCachedLogo(Context context, String fileName) {
        FileInputStream fis = null;
        ByteArrayOutputStream bos = null;
        try {
            File f = new File(context.getCacheDir(), fileName);
            if (!f.exists()) {
                return null;
            }

            long diff = System.currentTimeMillis() - f.lastModified();

            // Age is measured from the file's modification time. For example, a file written 25
            // hours ago gives 90,000,000 ms, or 25.0 hours, and is ignored. A stale file stays on
            // disk until cacheLogo overwrites it.
            double hours = diff / 1000.0 / 60.0 / 60.0;
            if (hours > 24) {
                return null;
            }

            fis = new FileInputStream(f);
            bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int c;
            while ((c = fis.read(buf)) != -1) {
                bos.write(buf, 0, c);
            }
            return bos.toByteArray();
        } catch (FileNotFoundException ex) {
            return null;
        } catch (Exception ex) {
            Log.d(TAG, "Error getting cached logo " + fileName);
            ex.printStackTrace();
            return null;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Decodes the response with BitmapFactory and re-encodes it with ImageUtil, so the bytes
     * returned and cached are the re-encoded image, not the raw response. Any exception yields
     * null.
     */
    public byte[] downloadLogo(URI uri) {
        Log.d(TAG, "downloadLogo(): url = " + uri);
        try {
            InputStream is = WebUtil.sendWebRequest(uri, 10).getInputStream();
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                return ImageUtil.getByteArrayFromBitmap(bitmap);
            } finally {
                // Closes the response stream whether or not decoding succeeded.
                StreamUtil.closeStream(is);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a 50x50 ALPHA_8 bitmap as the fallback image and caches it under the fixed name
     * empty. It is reused while that file is fresh and rebuilt after it goes stale.
     */
    private byte[] getEmptyBitmap(Context context) {
        byte[] ret = getCachedLogo(context, "empty");

        if (ret == null) {
            Bitmap emptybitMap = Bitmap.createBitmap(50, 50, Bitmap.Config.ALPHA_8);

            ret = ImageUtil.getByteArrayFromBitmap(emptybitMap);

            cacheLogo(context, "empty", ret);
        }
        return ret;
    }

}
