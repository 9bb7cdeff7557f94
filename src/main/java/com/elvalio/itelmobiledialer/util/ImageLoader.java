/*
 * Loads the dialer's branding images, meaning the icon, the background and the splash, through
 * Glide, and fetches a festival splash GIF with DownloadManager into a "Silver" folder under the
 * public Pictures directory. saveCustomizationInfo copies a StunInfo's customization values into
 * the "MobileDialer" preferences. downloadSplashGif, loadBackground and loadSplash read those
 * values back, so they see server values only after that save. loadIcon stores the decoded icon
 * through setCachedIcon, and getDefaultIcon returns that icon or else the bundled one. The class
 * is a lazily created singleton bound to the application context.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import java.io.File;

public class ImageLoader {
    private static ImageLoader instance = null;
    Context context;
    private SharedPreferences preferences;
    /**
     * This field stays null until loadIcon delivers a drawable or getDefaultIcon fills it with the
     * bundled icon.
     */
    private Drawable cachedIcon;

    private ImageLoader(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    /**
     * Double-checked creation means the context argument is used only by the first call.
     */
    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader(context);
                }
            }
        }
        return instance;
    }

    public void downloadSplashGif() {
        String imageUrl = preferences.getString("image_url", "")
                + ApplicationContextHolder
                        .getString(R.string.festival_splash_file_name);

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Silver");
        boolean exists = true;

        if (!file.exists()) {
            // The folder is created only if it is missing. If mkdirs fails, the method does
            // nothing.
            exists = file.mkdirs();
        }
        if (exists) {
            Uri uri = Uri.parse(imageUrl);
            // The local file takes the URL's last path segment as its name, which matches the name
            // loadSplash opens when the resource name has no slash.
            String fileName = uri.getLastPathSegment();

            File destinationFile = new File(file, fileName);
            Uri destinationUri = Uri.fromFile(destinationFile);


            if (destinationFile.exists()) {
                long last_modify = destinationFile.lastModified();
                long current_time = System.currentTimeMillis();
                long diff = current_time - last_modify;
                // A file written less than 60000 ms ago is kept, and nothing is downloaded. For
                // example, a file written 30 s ago returns here, while one written 2 minutes ago
                // falls through to deletion and a fresh download.
                if (diff < 60000) return;

                // Every .gif in the folder is deleted, including the destination itself, so the
                // download writes to a fresh file. This happens only when the destination already
                // existed.
                for (File fil : file.listFiles()) {
                    if (fil.getName().endsWith(".gif")) {
                        Log.i("GlideImageLoader-" + context.getClass().getSimpleName(),
                                imageUrl + " Previous GIF Deleted: " + fil.getAbsolutePath());
                        fil.delete();
                    }
                }
            }

            try {

                DownloadManager.Request request = new DownloadManager.Request(uri);
                // The download may use Wi-Fi or mobile data, and it shows no notification and no
                // entry in the Downloads app.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI |
                        DownloadManager.Request.NETWORK_MOBILE);

                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                request.setVisibleInDownloadsUi(false);
                request.setDestinationUri(destinationUri);

                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // enqueue only queues the download, so the "GIF Written" log below means the
                // download was queued, not finished.
                dm.enqueue(request);
                Log.i("GlideImageLoader-" + context.getClass().getSimpleName(),
                        imageUrl + " GIF Written: " + destinationFile.getName());
            } catch (Exception e) {
                // Failures while building or queueing the request are only printed, and the method
                // returns normally.
                e.printStackTrace();
            }
        }
    }

    public void loadIcon(final Context context, boolean enableCustomization) {
        String iconFileName = context.getString(R.string.icon_file_name);

        String opcode = preferences.getString("op_code", "");

        String imageUrl = null;

        if (SIPProvider.getStunInfo().imageDownloadURL != null) {
            String iconUrl = SIPProvider.getStunInfo().imageDownloadURL + "S" + opcode;
            if (!iconUrl.startsWith("http")) {
                iconUrl = "https://" + iconUrl;
            }
            imageUrl = iconUrl + ApplicationContextHolder.getString(R.string.under_score) + iconFileName;
        }

        if (enableCustomization) {
            Log.d("GlideImageLoader-" + context.getClass().getSimpleName(),
                    "Loading icon for everyone from url: " + imageUrl + " Checksum: "
                            + SIPProvider.getStunInfo().imageChecksum);
            com.bumptech.glide.DrawableTypeRequest requestBuilder = com.bumptech.glide.Glide.with(context).load(imageUrl);
            // On a load failure, onException calls loadIcon again with customization off, so the
            // bundled icon is loaded instead. Returning false in both callbacks lets Glide carry
            // on with its normal handling.
            requestBuilder.listener(new com.bumptech.glide.request.RequestListener() {
                @Override
                public boolean onException(Exception e, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
                    String url = (String) model;
                    Log.d("GlideImageLoader-" + context.getClass().getSimpleName(),
                            "Failed "
                                    + (e != null ? e.getMessage() : null));
                    loadIcon(context, false);
                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, com.bumptech.glide.request.target.Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                    String url = (String) model;
                    Log.d("GlideImageLoader-" + context.getClass().getSimpleName(),
                            "Success " + url);
                    return false;
                }
            });
            requestBuilder.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT);
            // The "ICON" suffix keeps this cache key apart from the default-icon request, which is
            // signed by the checksum alone, and a new checksum makes Glide reload instead of
            // reusing the cached result.
            requestBuilder.signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(SIPProvider.getStunInfo().imageChecksum) + "ICON"));
            requestBuilder.placeholder(R.drawable.icon);
            // A SimpleTarget has no view: the decoded drawable only goes into cachedIcon for
            // getDefaultIcon.
            requestBuilder.into(new com.bumptech.glide.request.target.SimpleTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                @Override
                public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> glideAnimation) {
                    setCachedIcon(resource);
                }
            });

        } else {
            Log.d("GlideImageLoader-" + context.getClass().getSimpleName(),
                    "Loading default icon for everyone. Checksum: "
                            + SIPProvider.getStunInfo().imageChecksum);
            // This is the fallback path, also reached from onException. It decodes the bundled
            // icon and caches it the same way.
            com.bumptech.glide.DrawableTypeRequest<Integer> requestBuilder = com.bumptech.glide.Glide.with(context).load(R.drawable.icon);
            requestBuilder.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT);
            requestBuilder.signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(SIPProvider.getStunInfo().imageChecksum)));
            requestBuilder.into(new com.bumptech.glide.request.target.SimpleTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                @Override
                public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> glideAnimation) {
                    setCachedIcon(resource);
                }
            });

        }
    }

    public Drawable getDefaultIcon() {
        // The bundled icon is loaded only when nothing is cached. Once loadIcon has delivered a
        // drawable, that drawable is returned instead.
        if (cachedIcon == null) {
            cachedIcon = ContextCompat.getDrawable(context, R.drawable.icon);
        }
        return cachedIcon;
    }

    public void loadBackground(Context context, ImageView backgroundImageView, boolean enableCustomization) {

        long imageChecksum = preferences.getLong("image_checksum", 0);

        // Customization needs both the argument and the stored enable_customization flag to be
        // true.
        enableCustomization = enableCustomization && preferences.getBoolean("enable_customization", false);

        if (backgroundImageView == null) {
            return;
        }

        Log.i("GlideTesting", "enableCustomization: " + enableCustomization + " ImageChecksum: " + imageChecksum);

        if (enableCustomization) {

            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Silver");
            // This class never writes Silver_BACKGROUND.png. If the file is missing or unreadable,
            // error() shows background_def.
            File destinationFile = new File(file, "Silver_BACKGROUND.png");
            Uri destinationUri = Uri.fromFile(destinationFile);

            Log.d("GlideImageLoader-" + context.getClass().getSimpleName(),
                    "Loading Background from File: " + destinationUri +
                            " Checksum: " + imageChecksum);
            com.bumptech.glide.DrawableTypeRequest<Uri> requestBuilderUri = com.bumptech.glide.Glide.with(context).load(destinationUri);
            requestBuilderUri.error(R.drawable.background_def);
            // Signing with the file's lastModified time means a replaced file gets a new cache key
            // and is decoded again.
            requestBuilderUri.signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(destinationFile.lastModified())));
            requestBuilderUri.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT);
            // thumbnail(0.8f) first shows the same image at 0.8 of the target size, and
            // dontAnimate skips the cross-fade.
            requestBuilderUri.thumbnail(0.8f);
            requestBuilderUri.dontAnimate();
            requestBuilderUri.into(backgroundImageView);
        } else {
            Log.d("GlideImageLoader-" + context.getClass().getSimpleName(),
                    "Loading default background Checksum: " + imageChecksum);
            com.bumptech.glide.DrawableRequestBuilder requestBuilder = com.bumptech.glide.Glide.with(context).load(R.drawable.background_def);
            requestBuilder.thumbnail(0.8f);
            requestBuilder.dontAnimate();
            requestBuilder.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT);
            // The bundled background is signed with the stored checksum, so a new checksum forces
            // a reload.
            requestBuilder.signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(imageChecksum)));
            requestBuilder.placeholder(R.drawable.background_def);
            requestBuilder.into(backgroundImageView);
        }
    }

    public void saveCustomizationInfo(StunInfo info) {
        Log.i("GlideImageLoader-" + context.getClass().getSimpleName(), "Download Reset");
        // Each key feeds a reader in this class: enable_customization and image_checksum go to
        // loadBackground, image_url goes to downloadSplashGif, and festival_splash_duration goes
        // to loadSplash.
        preferences.edit().putBoolean("enable_customization", info.enableCustomization).apply();
        preferences.edit().putLong("image_checksum", info.imageChecksum).apply();
        preferences.edit().putString("image_url", info.imageDownloadURL).apply();
        preferences.edit().putLong("festival_splash_duration", info.splashDuration).apply();
    }

    public void setCachedIcon(Drawable cachedIcon) {
        this.cachedIcon = cachedIcon;
    }

    public void loadSplash(Context context, ImageView splashImageView, long imageChecksum, boolean enableCustomization) {
        // There are three outcomes. Customization shows Silver_SPLASH.png. Otherwise, a non-zero
        // festival duration shows the downloaded GIF. Otherwise, the bundled splash_bg is shown.
        // Unlike loadBackground, the flag is taken as given, and the imageChecksum parameter is
        // only logged.
        long festivalSplashDuration = preferences.getLong("festival_splash_duration", 0);

        Log.i("GlideImageLoader-" + context.getClass().getSimpleName(),
                "enableCustomization: " + enableCustomization + " ImageChecksum: " + imageChecksum +
                        " festivalSplashDuration: " + festivalSplashDuration);


        if (enableCustomization) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Silver");
            File destinationFile = new File(file, "Silver_SPLASH.png");
            Uri destinationUri = Uri.fromFile(destinationFile);

            Log.d("GlideImageLoader-" + context.getClass().getSimpleName(),
                    "Loading splash from File: " + destinationUri + " Checksum: " + SIPProvider.getStunInfo().imageChecksum);

            com.bumptech.glide.DrawableTypeRequest<Uri> requestBuilderUri = com.bumptech.glide.Glide.with(context).load(destinationUri);
            requestBuilderUri.error(R.drawable.splash_bg);
            requestBuilderUri.signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(destinationFile.lastModified())));
            requestBuilderUri.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT);
            requestBuilderUri.thumbnail(0.8f);
            requestBuilderUri.dontAnimate();
            requestBuilderUri.into(splashImageView);
        } else if (festivalSplashDuration != 0L) {
            String gifFileName = ApplicationContextHolder.getString(R.string.festival_splash_file_name);
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Silver");
            File destinationFile = new File(file, gifFileName);
            Uri destinationUri = Uri.fromFile(destinationFile);

            Log.d("GlideImageLoader-" + context.getClass().getSimpleName(),
                    "Loading special splash from File: " + destinationUri + " Checksum: " + SIPProvider.getStunInfo().imageChecksum);

            // asGif decodes the file as an animated GIF. The SOURCE strategy caches the original
            // data rather than a transformed result. A failure shows background_def, not
            // splash_bg.
            com.bumptech.glide.GifRequestBuilder<Uri> requestBuilderUri = com.bumptech.glide.Glide.with(context).load(destinationUri).asGif();
            requestBuilderUri.error(R.drawable.background_def);
            requestBuilderUri.signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(destinationFile.lastModified())));
            requestBuilderUri.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE);
            requestBuilderUri.thumbnail(0.8f);

            requestBuilderUri.into(splashImageView);
        } else {
            Log.d("GlideImageLoader-" + context.getClass().getSimpleName(),
                    "Loading default splash Checksum: " + SIPProvider.getStunInfo().imageChecksum);
            com.bumptech.glide.DrawableRequestBuilder requestBuilder = com.bumptech.glide.Glide.with(context).load(R.drawable.splash_bg);
            requestBuilder.thumbnail(0.8f);
            requestBuilder.dontAnimate();
            requestBuilder.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT);
            // The default splash is signed with StunInfo's live checksum, not with the
            // imageChecksum argument.
            requestBuilder.signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(SIPProvider.getStunInfo().imageChecksum)));
            requestBuilder.placeholder(R.drawable.splash_bg);
            requestBuilder.into(splashImageView);
        }
    }
}
