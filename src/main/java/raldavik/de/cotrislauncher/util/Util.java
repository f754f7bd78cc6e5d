package raldavik.de.cotrislauncher.util;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.FunctionalOrderState;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.OrderState;
import com.obsatro.telematics.proconnectsdk.commons.order.parcelable.TechnicalOrderState;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import raldavik.de.cotrislauncher.ordermanagement.utils.Order;

/**
 * Static helpers shared by all parts: logging, server results, order events, bitmaps and files.
 */
public class Util {

    private static final String TAG = "Util";

    /**
     * Request code of the camera intent; PhotoActivity waits for it in onActivityResult.
     */
    public static final int REQUEST_TAKE_PHOTO = 1;

    // Start event ids of the forms (as in MultiboxConfiguration): 3 + functional, 11 + technical ordinal
    private static final int EVENT_OFFSET_FUNCTIONAL = 3;
    private static final int EVENT_OFFSET_TECHNICAL = 11;

    public enum LOG_TYPE {
        DEBUG,
        INFO,
        WARNING,
        ERROR,
        VERBOSE
    }

    // region logging
    /**
     * Writes to logcat; a null tag or message is logged as text.
     */
    public static void writeLog(LOG_TYPE type, String tag, String msg) {
        String t = tag == null ? TAG : tag;
        String m = msg == null ? "null" : msg;
        if (type == null) {
            type = LOG_TYPE.DEBUG;
        }
        switch (type) {
            case INFO:
                Log.i(t, m);
                break;
            case WARNING:
                Log.w(t, m);
                break;
            case ERROR:
                Log.e(t, m);
                break;
            case VERBOSE:
                Log.v(t, m);
                break;
            case DEBUG:
            default:
                Log.d(t, m);
                break;
        }
    }
    // endregion logging

    // region server
    /**
     * The server accepted the request when "result" is 1.
     */
    public static boolean checkServerResult(JSONObject result) {
        if (result == null) {
            return false;
        }
        return result.optInt("result", 0) == 1;
    }

    /**
     * Converts a JSON array into strings (abort or barcode reasons). A null array gives an empty one.
     */
    public static String[] buildStringArray(JSONArray jsonArray) {
        if (jsonArray == null) {
            return new String[0];
        }
        String[] result = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            result[i] = jsonArray.optString(i, "");
        }
        return result;
    }
    // endregion server

    // region orders
    /**
     * Maps the state code of an order management order (see Order.getState) onto the start event id
     * of the forms, by the meaning of the state: device technical states give 11 + ordinal,
     * functional ones 3 + ordinal (as in MultiboxConfiguration). Pickup (22x) and delivery (24x)
     * steps count like the general ones (20x). Returns -1 when the state starts no event.
     */
    public static int getEventForOrderState(Order order) {
        if (order == null || order.state == null) {
            return -1;
        }
        int state;
        try {
            state = Integer.parseInt(order.state.trim());
        } catch (NumberFormatException e) {
            writeLog(LOG_TYPE.ERROR, TAG, "getEventForOrderState: " + e.getMessage());
            return -1;
        }

        switch (state) {
            case 100: // Empfangen
            case 101:
                return technicalEvent(TechnicalOrderState.RECEIVED);
            case 102: // Gelesen
                return technicalEvent(TechnicalOrderState.READ);
            case 201: // Begonnen
            case 221: // Abholauftrag gestartet
            case 241: // Lieferauftrag gestartet
                return technicalEvent(TechnicalOrderState.ACTIVE);
            case 206: // Navigation gestartet
                return functionalEvent(FunctionalOrderState.STARTED);
            case 202: // Ziel erreicht
            case 222: // Am Abholort angekommen
            case 242: // Am Lieferort angekommen
                return functionalEvent(FunctionalOrderState.ARRIVED_AT_DESTINATION);
            case 203: // Arbeit begonnen
            case 223: // Beladung begonnen
            case 243: // Entladung begonnen
                return functionalEvent(FunctionalOrderState.STARTED_WORK);
            case 204: // Arbeit beendet
            case 224: // Beladung beendet
            case 244: // Entladung beendet
                return functionalEvent(FunctionalOrderState.FINISHED_WORK);
            case 205: // Vom Ziel abgefahren
            case 225: // Vom Abholort abgefahren
            case 245: // Vom Lieferort abgefahren
                return functionalEvent(FunctionalOrderState.DEPARTED_FROM_DESTINATION);
            case 298: // Fortgesetzt
                return technicalEvent(TechnicalOrderState.RESUMED);
            case 299: // Pausiert
                return technicalEvent(TechnicalOrderState.SUSPENDED);
            case 301: // Abgebrochen
                return technicalEvent(TechnicalOrderState.CANCELLED);
            case 401: // Erledigt
                return technicalEvent(TechnicalOrderState.FINISHED);
            default: // 0 Geplant and unknown codes
                return -1;
        }
    }

    private static int technicalEvent(TechnicalOrderState state) {
        return EVENT_OFFSET_TECHNICAL + state.ordinal();
    }

    private static int functionalEvent(FunctionalOrderState state) {
        return EVENT_OFFSET_FUNCTIONAL + state.ordinal();
    }

    /**
     * Planned arrival of a device order (milliseconds) as "dd.MM.yyyy HH:mm"; 0 gives "".
     */
    public static String tomtomDateToString(long date) {
        if (date <= 0) {
            return "";
        }
        return getDateTimeString(date, "dd.MM.yyyy HH:mm");
    }

    /**
     * German text of a device order state, technical and functional part joined by " - ".
     */
    public static String tomtomStateToString(OrderState orderState) {
        if (orderState == null) {
            return "";
        }
        String technical = technicalStateToString(orderState.technicalOrderState);
        String functional = functionalStateToString(orderState.functionalOrderState);
        if (technical.equals("")) {
            return functional;
        }
        if (functional.equals("")) {
            return technical;
        }
        return technical + " - " + functional;
    }

    private static String technicalStateToString(TechnicalOrderState state) {
        if (state == null) {
            return "";
        }
        switch (state) {
            case RECEIVED:
                return "Empfangen";
            case READ:
                return "Gelesen";
            case ACCEPTED:
                return "Angenommen";
            case ACTIVE:
                return "Aktiv";
            case RESUMED:
                return "Fortgesetzt";
            case SUSPENDED:
                return "Pausiert";
            case CANCELLED:
                return "Abgebrochen";
            case FINISHED:
                return "Erledigt";
            default:
                return state.name();
        }
    }

    private static String functionalStateToString(FunctionalOrderState state) {
        if (state == null) {
            return "";
        }
        switch (state) {
            case STARTED:
                return "Gestartet";
            case NONE:
                return "";
            case ARRIVED_AT_DESTINATION:
                return "Ziel erreicht";
            case STARTED_WORK:
                return "Arbeit begonnen";
            case FINISHED_WORK:
                return "Arbeit beendet";
            case DEPARTED_FROM_DESTINATION:
                return "Vom Ziel abgefahren";
            default:
                return state.name();
        }
    }
    // endregion orders

    // region bitmaps
    /**
     * Scales the bitmap to screenWidth * factor pixels wide, keeping its aspect ratio.
     */
    public static Bitmap scaleDown(Bitmap bitmap, int screenWidth, float factor) {
        if (bitmap == null) {
            return null;
        }
        int width = Math.round(screenWidth * factor);
        if (width <= 0 || bitmap.getWidth() <= 0) {
            return bitmap;
        }
        int height = Math.max(1, Math.round(width * ((float) bitmap.getHeight() / bitmap.getWidth())));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Returns a mutable bitmap with the same content; a mutable one is returned as it is.
     */
    public static Bitmap convertToMutable(Bitmap bitmap) {
        if (bitmap == null || bitmap.isMutable()) {
            return bitmap;
        }
        Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap mutable = bitmap.copy(config, true);
        return mutable != null ? mutable : bitmap;
    }

    /**
     * Width (x) and height (y) of an image file without decoding it; null if it is not readable.
     */
    public static Point getBitmapDimensions(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * Decodes the file to width x (width * heightRatio) pixels, sampling down while decoding.
     * Returns null on failure.
     */
    public static Bitmap downscaleImageFile(File file, int width, float heightRatio) {
        try {
            Point dims = getBitmapDimensions(file);
            if (dims == null || width <= 0) {
                return null;
            }
            int height = Math.max(1, Math.round(width * heightRatio));

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = calculateInSampleSize(dims.x, dims.y, width, height);
            Bitmap sampled = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (sampled == null) {
                return null;
            }
            if (sampled.getWidth() == width && sampled.getHeight() == height) {
                return sampled;
            }
            Bitmap scaled = Bitmap.createScaledBitmap(sampled, width, height, true);
            if (scaled != sampled) {
                sampled.recycle();
            }
            return scaled;
        } catch (Exception | OutOfMemoryError e) {
            writeLog(LOG_TYPE.ERROR, TAG, "downscaleImageFile: " + e.getMessage());
            return null;
        }
    }

    /**
     * Decodes the whole image file; null on failure.
     */
    public static Bitmap getImageFile(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (OutOfMemoryError e) {
            writeLog(LOG_TYPE.ERROR, TAG, "getImageFile: " + e.getMessage());
            return null;
        }
    }

    /**
     * Draws a (vector) drawable resource into a bitmap of its intrinsic size.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (drawable == null) {
            return null;
        }
        drawable = drawable.mutate();
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Loads the image behind the uri sampled down to about maxWidth x maxHeight and turned upright
     * according to its EXIF orientation.
     */
    public static Bitmap handleSamplingAndRotationBitmap(Context context, Uri selectedImage, int maxWidth, int maxHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream imageStream = context.getContentResolver().openInputStream(selectedImage);
        if (imageStream == null) {
            throw new IOException("cannot open " + selectedImage);
        }
        try {
            BitmapFactory.decodeStream(imageStream, null, options);
        } finally {
            imageStream.close();
        }

        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        imageStream = context.getContentResolver().openInputStream(selectedImage);
        if (imageStream == null) {
            throw new IOException("cannot open " + selectedImage);
        }
        Bitmap img;
        try {
            img = BitmapFactory.decodeStream(imageStream, null, options);
        } finally {
            imageStream.close();
        }
        if (img == null) {
            throw new IOException("cannot decode " + selectedImage);
        }

        return rotateImageIfRequired(context, img, selectedImage);
    }

    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = Math.max(1, Math.min(heightRatio, widthRatio));
        }
        return inSampleSize;
    }

    private static Bitmap rotateImageIfRequired(Context context, Bitmap img, Uri selectedImage) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            InputStream input = context.getContentResolver().openInputStream(selectedImage);
            if (input != null) {
                try {
                    ExifInterface exif = new ExifInterface(input);
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                } finally {
                    input.close();
                }
            }
        } catch (IOException | RuntimeException e) {
            writeLog(LOG_TYPE.ERROR, TAG, "rotateImageIfRequired: " + e.getMessage());
        }

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);
            default:
                return img;
        }
    }

    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        if (rotatedImg != img) {
            img.recycle();
        }
        return rotatedImg;
    }
    // endregion bitmaps

    // region files
    /**
     * Creates an image file in Documents + LOCALHOMEFOLDER + /Multibox/Bilder, hands it to the
     * camera intent via the FileProvider and starts the camera with request code 1. Returns the
     * file, or null if it could not be created (the camera is not started then).
     */
    public static File takeFromCameraFile(Activity activity, Intent takePictureIntent) {
        File photoFile;
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                    + Configuration.LOCALHOMEFOLDER + "/Multibox/Bilder");
            if (!dir.exists() && !dir.mkdirs()) {
                writeLog(LOG_TYPE.ERROR, TAG, "takeFromCameraFile: cannot create " + dir.getAbsolutePath());
                return null;
            }
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.GERMANY).format(new Date());
            photoFile = File.createTempFile("IMG_" + timeStamp + "_", ".jpg", dir);
        } catch (IOException e) {
            writeLog(LOG_TYPE.ERROR, TAG, "takeFromCameraFile: " + e.getMessage());
            return null;
        }

        try {
            Uri photoUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
        } catch (IllegalArgumentException e) {
            writeLog(LOG_TYPE.ERROR, TAG, "takeFromCameraFile: " + e.getMessage());
            return null;
        }
        return photoFile;
    }
    // endregion files

    // region misc
    /**
     * Schedules a one-shot job of the given JobService class after delay ms, at the latest after
     * deadline ms. An already scheduled job of the same class is replaced.
     */
    public static void scheduleLicenseJob(Context context, Class<?> serviceClass, long delay, long deadline) {
        if (context == null || serviceClass == null) {
            return;
        }
        try {
            ComponentName serviceComponent = new ComponentName(context, serviceClass);
            JobInfo.Builder builder = new JobInfo.Builder(serviceClass.getName().hashCode(), serviceComponent);
            builder.setMinimumLatency(delay);
            builder.setOverrideDeadline(Math.max(delay, deadline));
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler == null) {
                writeLog(LOG_TYPE.ERROR, TAG, "scheduleLicenseJob: no job scheduler");
                return;
            }
            jobScheduler.schedule(builder.build());
            writeLog(LOG_TYPE.DEBUG, TAG, "scheduleLicenseJob: " + serviceClass.getSimpleName() + " in " + delay + " ms");
        } catch (RuntimeException e) {
            writeLog(LOG_TYPE.ERROR, TAG, "scheduleLicenseJob: " + e.getMessage());
        }
    }

    public static String getTextForBool(boolean value, String textTrue, String textFalse) {
        return value ? textTrue : textFalse;
    }

    public static String getDateTimeString(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.GERMANY).format(new Date(millis));
    }

    /**
     * True if text contains at least one of the characters of chars.
     */
    public static boolean containsCharOfString(String text, String chars) {
        if (text == null || chars == null) {
            return false;
        }
        for (int i = 0; i < chars.length(); i++) {
            if (text.indexOf(chars.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whole days from the second date up to the first one (negative when the first lies before).
     */
    public static long getDaysBetweenDates(Calendar first, Calendar second) {
        if (first == null || second == null) {
            return 0;
        }
        return TimeUnit.MILLISECONDS.toDays(first.getTimeInMillis() - second.getTimeInMillis());
    }
    // endregion misc
}
