package com.dranovio.attendee.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.sync2.WebServiceBase;

import java.io.File;

/**
 * The app's general helpers: image loading, connection states and their prompts, the chat id
 * codecs, text and view helpers.
 */
public final class ImageLoader {

    /** Chat user ids are the attendee uid behind this 4-character prefix. */
    private static final String USER_ID_PREFIX = "usr_";
    /** Chat rooms (list ids) are the connection uid behind this 6-character prefix. */
    private static final String LIST_ID_PREFIX = "convo_";

    /** The states of a connection between two attendees, stored by name. */
    public enum ConnectionStatus {
        NOTCONNECTED, REQUESTED, PENDING, APPROVED, CANCELLED, IDENIED, YDENIED, IBLOCKED, YBLOCKED, UNBLOCKED
    }

    public enum ViewStyle {
        SHOW, HIDE
    }

    private ImageLoader() {
    }

    public static void loadImage(String url, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        Glide.with(imageView.getContext()).load(url).into(imageView);
    }

    public static void loadImage(String url, ImageView imageView, int placeholderId, int errorId) {
        if (imageView == null) {
            return;
        }
        Glide.with(imageView.getContext()).load(url).placeholder(placeholderId).error(errorId).into(imageView);
    }

    /**
     * A bundled drawable named like the image file ("promo.9.png" gives drawable "promo"), or null
     * when there is none.
     */
    public static Bitmap loadBitmap(Context context, String fileName) {
        String name = fileName.replace(".9", "");
        if (name.lastIndexOf('.') > 0) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? null : BitmapFactory.decodeResource(context.getResources(), id);
    }

    /**
     * The WebP copy of an image on the show's server: folder "maps" and name "hall" give
     * serverHost + eventId + "/maps/hall.webp". Only the first of several event ids is used.
     */
    public static String getImageUrl(String folder, String name) {
        ServerConfig config = ServerConfig.getInstance();
        return config.serverHost + config.eventId.split(",")[0] + "/" + folder + "/" + name + ".webp";
    }

    /**
     * The same image URL with its extension replaced by .webp.
     */
    public static String prepareImageUrl(String url) {
        if (TextUtils.isEmpty(url) || url.lastIndexOf('.') <= url.lastIndexOf('/')) {
            return url;
        }
        return url.substring(0, url.lastIndexOf('.')) + ".webp";
    }

    /** Fetches an image into the cache ahead of its display. */
    public static void cacheImage(String url) {
        if (!TextUtils.isEmpty(url)) {
            Glide.with(AttendeeApp.getAppContext()).load(url).preload();
        }
    }

    /** Drops cached images from memory, so the next display of url loads it again. */
    public static void invalidate(String url) {
        Glide.get(AttendeeApp.getAppContext()).clearMemory();
    }

    public static File createTempImageFile(String extension) {
        File dir = AttendeeApp.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir != null) {
            dir.mkdirs();
        }
        return new File(dir, "IMG_" + System.currentTimeMillis() + "." + extension);
    }

    /** The file extension of the image at uri, such as "jpg" or "png". */
    public static String getImageFormat(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        String format = type != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(type)
                : MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return TextUtils.isEmpty(format) ? "jpg" : format.toLowerCase();
    }

    /**
     * The question asked before a connection action: 1 is the card's main action, 2 declines, 3
     * blocks.
     */
    public static String getActionMessage(int action, String status) {
        boolean pending = ConnectionStatus.PENDING.name().equals(status) || ConnectionStatus.REQUESTED.name().equals(status);
        switch (action) {
            case 2:
                return pending ? "Do you want to decline this connection request?" : "Do you want to decline this connection?";
            case 3:
                return "Do you want to block this attendee?";
            default:
                if (ConnectionStatus.APPROVED.name().equals(status)) {
                    return "Do you want to remove this connection?";
                }
                if (ConnectionStatus.IBLOCKED.name().equals(status)) {
                    return "Do you want to unblock this attendee?";
                }
                return pending ? "Do you want to accept this connection request?" : "Do you want to send a connection request?";
        }
    }

    public static String encodeUserId(String uid) {
        return USER_ID_PREFIX + uid;
    }

    /** The attendee uid in a chat user id; an id without the prefix is returned as it is. */
    public static String normalizeUserId(String userId) {
        return userId != null && userId.startsWith(USER_ID_PREFIX) ? userId.substring(USER_ID_PREFIX.length()) : userId;
    }

    public static String encodeListId(String connectionUid) {
        return LIST_ID_PREFIX + connectionUid;
    }

    /**
     * The first part of a new chat id: the chat socket's id, or "null" until it is known (the
     * messenger replaces it before sending).
     */
    public static String getChatIdPrefix() {
        return String.valueOf(AttendeeApp.getMessenger() != null ? AttendeeApp.getMessenger().id() : null);
    }

    public static void animate(View view, ViewStyle style) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        if (style == ViewStyle.SHOW) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
            }
            view.animate().alpha(1f).setDuration(200).setListener(null);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public static void setProgress(ProgressBar progressBar, double progress) {
        if (progressBar != null) {
            progressBar.setProgress((int) Math.round(progress));
        }
    }

    public static ProgressDialog createProgressDialog(Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage("Loading...");
        return dialog;
    }

    public static float getDisplayWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /** The text trimmed, and "" for null. */
    public static String formatValue(String value) {
        return value == null ? "" : value.trim();
    }

    /** The text underlined as a link. */
    public static Spanned styleLink(String text) {
        return Html.fromHtml("<u>" + TextUtils.htmlEncode(text) + "</u>");
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Whether a built where clause can be used: its parentheses balance and it neither starts nor
     * ends with AND or OR.
     */
    public static boolean isValidPredicate(String predicate) {
        int depth = 0;
        for (char c : predicate.toCharArray()) {
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth < 0) {
                return false;
            }
        }
        String upper = " " + predicate.trim().toUpperCase() + " ";
        return depth == 0 && !upper.startsWith(" AND ") && !upper.startsWith(" OR ")
                && !upper.endsWith(" AND ") && !upper.endsWith(" OR ");
    }

    /**
     * Shows the given HTML, or when there is none, the page at url. Returns the web view.
     */
    public static WebView loadDescription(WebView webView, String html, String url) {
        if (!TextUtils.isEmpty(html)) {
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        } else if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
        return webView;
    }

    /** Whether web service calls are running. */
    public static boolean isUpdating() {
        return WebServiceBase.isRunning();
    }

    /** Whether the exhibitor app is installed. */
    public static boolean isAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.dranovio.exhibitor", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
