/*
 * Lets an activity get a photo or video from a camera app or a content picker, keeps the chosen
 * file's path in a static field, and turns that file into ParseFile objects for upload. The choice
 * dialogs call the camera or picker launchers. The camera launchers first create an empty file
 * under a LocalLedge folder on external storage, which sets type and pathCurrent, and then start
 * the capture for a result under one of the request codes. After a library pick, the caller must
 * pass the result Intent to getPathPickFile, and set type itself, because the picker launchers do
 * not set it. getVideo, getPicRes and getThumbVideo then read pathCurrent and type. Images are
 * decoded in two passes with power-of-two downsampling, then scaled to a maximum side and rotated.
 */
package com.obnotra.apps.localledge.common.ulibs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.obnotra.apps.localledge.R;
import com.parse.ParseFile;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UploadFile {
    private static final String TAG = "UploadFile";
    public static final int TYPE_PICTURE = 1;
    public static final int TYPE_VIDEO = 2;
    /**
     * Static, so every instance shares one current path. It is written by createFile,
     * createFileVideo and getPathPickFile, and read by getCurrentFile and getThumbVideo.
     */
    public static String pathCurrent;
    private AlertDialog dialog;
    /**
     * 0 means no choice yet. getPicRes treats every value other than TYPE_VIDEO, including 0, as a
     * picture.
     */
    public int type = 0;
    /**
     * Request codes passed to startActivityForResult so the host activity can tell which launcher
     * produced a result. The first constructor sets only the camera and any-type library codes.
     */
    public int keyLibraryPhoto;
    public int keyLibraryVideo;
    public int keyCameraPhoto;
    public int keyCameraVideo;
    private Context context;
    public Activity activity;
    /**
     * Recomputed by updateExternalStorageState; in this class they only feed a log line.
     */
    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;
    public long lengthFile;
    public int keyFromLibrary;

    /**
     * The activity is required because the dialogs and every startActivityForResult call go
     * through it.
     */
    public UploadFile(Activity activity, int keyCameraPhoto, int keyCameraVideo, int keyFromLibrary) {
        this.activity = activity;
        this.context = activity;
        this.keyCameraPhoto = keyCameraPhoto;
        this.keyCameraVideo = keyCameraVideo;
        this.keyFromLibrary = keyFromLibrary;
        updateExternalStorageState();

    }

    /**
     * Leaves activity null, so only methods that need just a Context (path, type, file and bitmap
     * helpers) can be used on an instance built this way.
     */
    public UploadFile(Context context) {
        updateExternalStorageState();
        this.context = context;
    }

    public String getCurrentPath() {
        return pathCurrent;
    }

    /**
     * Mounted sets both flags, mounted read-only sets only the readable flag, and any other state
     * clears both.
     */
    public void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageWriteable = true;
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        if (mExternalStorageAvailable) {
            Log.e("redas:", "read able!!!!!");
        } else {
            Log.e("redas:", "NO read able!!!!!");
        }
    }

    /**
     * Items act by position, not label: 0 camera photo, 1 camera video, 2 library of any type, 3
     * cancel. Any other index does nothing, so the caller's array must follow this order.
     */
    public void uploadMedia(String arr[]) {
        ArrayAdapter<String> adapter;
        adapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, arr);
        // optional, just sets the title
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.media_choose);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 3) {
                    dialog.cancel();
                } else if (item == 0) { // chup ban
                    // Set before launching; createFile and createFileVideo set the same value
                    // again once their file exists.
                    type = TYPE_PICTURE;
                    takePhotoFromCamera();
                } else if (item == 1) { // chup ban
                    type = TYPE_VIDEO;
                    takeVideoFromCamera();
                } else if (item == 2) { // upload
                    // type is left unchanged here because a pick of any MIME type may be either
                    // media kind.
                    chooseFromLibrary();
                }
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns the builder without showing it, so the caller can add a title or message before
     * calling show.
     */
    public AlertDialog.Builder dialogFile() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton("Photo from gallery", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                choosePhotoFromLibrary();
            }
        });
        builder.setNegativeButton("Take a photo", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                takePhotoFromCamera();
            }
        });
        return builder;
    }

    public void takePhotoFromCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no app able to handle the capture intent, nothing is launched and no result
        // arrives.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            File photoFile = createFile();
            if (photoFile != null) {
                // EXTRA_OUTPUT makes the camera write the full image to the prepared file, so the
                // result is read back through pathCurrent rather than from the returned Intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                activity.startActivityForResult(takePictureIntent, keyCameraPhoto);
            }
        }
    }

    public void takeVideoFromCamera() {
        Intent intentVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (intentVideo.resolveActivity(activity.getPackageManager()) != null) {
            File fileVideo = createFileVideo();
            if (fileVideo != null) {
                intentVideo.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileVideo));
                intentVideo.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0.6);
                // Limits: 8 * 1024 * 1024 = 8388608 bytes, passed as a long, and a duration of 8
                // seconds.
                intentVideo.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 8 * 1024 * 1024l);
                intentVideo.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 8);
                activity.startActivityForResult(intentVideo, keyCameraVideo);
            }
        }
    }

    public void choosePhotoFromLibrary() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The action is replaced with GET_CONTENT, and setType clears the data URI given to the
        // constructor. The request sent is therefore filtered only by MIME type.
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, context.getString(R.string.media_choose_photo)), keyLibraryPhoto);
    }

    public void chooseVideoFromLibrary() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        activity.startActivityForResult(Intent.createChooser(intent, context.getString(R.string.media_choose_video)), keyLibraryVideo);
    }

    public void chooseFromLibrary() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        activity.startActivityForResult(Intent.createChooser(intent, "Choose from Library"), keyFromLibrary);
    }

    public File createFile() {
        // The prefix is "local_ledge" plus a yyyyMMdd_HHmmss stamp. createTempFile then adds
        // random digits before ".jpg", so two calls within the same second still get distinct
        // names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "local_ledge" + timeStamp;
        boolean chk = true;
        File storageDir = null;
        File image = null;
        try {
            storageDir = new File(Environment.getExternalStorageDirectory(), "/LocalLedge/");
            Log.e("Save file in: ", "unable to write on the sd card " + "getExternalStorageDirectory");
        } catch (Exception e) {
            chk = false;
            Toast.makeText(context, "unable to write on the sd card " + "1", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        try {
            if (chk) {
                try {
                    // mkdirs returns false when the folder already exists, so its result is
                    // ignored. If the folder truly could not be made, createTempFile throws and
                    // the outer catch shows the toast and returns null.
                    storageDir.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                image = File.createTempFile(imageFileName, /* prefix */
                        ".jpg", /* suffix */
                        storageDir /* directory */
                );
                // Creating a photo file also marks this upload as a picture.
                type = TYPE_PICTURE;
                // Updated only after the file exists. On failure pathCurrent keeps its previous
                // value and the method returns null, which makes takePhotoFromCamera skip
                // launching.
                pathCurrent = image.getPath();
            }

        } catch (Exception e) {
            Toast.makeText(context, "unable to write on the sd card " + "", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        return image;
    }

    public File createFileVideo() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "local_ledge" + timeStamp;
        boolean chk = true;
        File storageDir = null;
        File video = null;
        try {
            storageDir = new File(Environment.getExternalStorageDirectory(), "/LocalLedge/");
            Log.e("Save file in: ", "unable to write on the sd card " + "getExternalStorageDirectory");
        } catch (Exception e) {
            chk = false;
            Toast.makeText(context, "unable to write on the sd card " + "1", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        try {
            if (chk) {
                try {
                    storageDir.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Same naming scheme as createFile, with ".mp4" as the suffix and TYPE_VIDEO
                // recorded.
                video = File.createTempFile(imageFileName, /* prefix */
                        ".mp4", /* suffix */
                        storageDir /* directory */
                );
                type = TYPE_VIDEO;
                pathCurrent = video.getPath();
            }
            Log.e("Create file video", pathCurrent);
        } catch (Exception e) {
            Toast.makeText(context, "unable to write on the sd card " + "nat qua", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        return video;
    }

    public void getPathPickFile(Intent data) {
        String pickedPath = "";
        try {
            // A null Intent throws here. The exception is caught and the path becomes empty.
            pickedPath = GetPathFile.getPath(context, data.getData());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the path lookup fails or finds no file, pathCurrent becomes an empty string rather
        // than keeping the previous value.
        pathCurrent = pickedPath == null ? "" : pickedPath;
    }

    public void setType(int i) {
        type = i;
    }

    public int getType() {
        return type;
    }

    /**
     * The File constructor throws only for a null path. So this returns null only before any path
     * was set; an empty path still yields a non-null File.
     */
    public File getCurrentFile() {
        File file = null;
        try {
            file = new File(getCurrentPath());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return file;
    }

    public Bitmap getResizedBitmap() {
        Bitmap bitmap = null;
        try {
            File file = new File(getCurrentPath());
            bitmap = bitmapFromFilePath(file.getPath());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }

    /**
     * The first decode reads only the dimensions. The second decodes at the power-of-two sample
     * size that brings both sides to 800 or less.
     */
    public static Bitmap bitmapFromFilePath(String filePath) {
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, option);
        option.inSampleSize = calculateInSampleSizeSmallerThan(option, 800, 800);
        option.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(filePath, option);
    }

    /**
     * Doubles the sample size until both integer-divided sides fit. Example: for 3000x2000 into
     * 800x800, size 2 gives 1500x1000, which is too big, and size 4 gives 750x500, so the result
     * is 4. An image already within bounds, or one whose bounds decode failed (sides -1), gives 1.
     */
    public static int calculateInSampleSizeSmallerThan(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        Log.e(TAG, "calculateInSampleSizeSmallerThan--- original W/H:" + width + "/" + height);
        Log.e(TAG, "calculateInSampleSizeSmallerThan: " + reqWidth + "/" + reqHeight);
        if (height > reqHeight || width > reqWidth) {
            do {
                inSampleSize *= 2;
            } while ((height / inSampleSize) > reqHeight || (width / inSampleSize) > reqWidth);
        }
        Log.e(TAG, "calculateInSampleSizeSmallerThan - inSampleSize: " + inSampleSize);
        return inSampleSize;
    }

    public ParseFile getVideo() {
        File file = getCurrentFile();
        ParseFile fileParse = null;
        if (type == TYPE_VIDEO && file != null) {
            String nameFile = file.getName();
            // Sized from file.length(), which is 0 for a missing file, so the result is then an
            // empty ParseFile. lengthFile records this size before reading.
            byte[] arr = new byte[(int) file.length()];
            try (FileInputStream in = new FileInputStream(file)) {
                lengthFile = arr.length;
                in.read(arr);

            } catch (Exception ex) {
                ex.printStackTrace();

            }
            fileParse = new ParseFile(nameFile, arr);
            Log.e("Size", arr.length + "");
        }
        return fileParse;
    }

    public ParseFile getPicRes(int rotation, int size) {
        ParseFile fileParse = null;
        try {
            // Any exception, including a null bitmap from the decoder, makes this return null.
            if (type != UploadFile.TYPE_VIDEO) {
                File file = getCurrentFile();
                if (file != null) {
                    String nameFile = file.getName();
                    fileParse = new ParseFile(nameFile, FileHelper.decodeCompress(getBitmapThumb(rotation, size)));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            fileParse = null;
        }
        return fileParse;
    }

    public ParseFile getThumbVideo() {
        ParseFile fileParse = null;
        try {
            if (type == TYPE_VIDEO) {
                File file = getCurrentFile();
                if (file != null) {
                    String name = file.getName();
                    // Swaps the extension for ".jpg", for example "x.mp4" to "x.jpg". A name
                    // without a dot throws in substring, and the catch turns that into null.
                    String fileName = name.substring(0, name.lastIndexOf(".")) + ".jpg";
                    // Reads pathCurrent directly, the same path getCurrentFile used. A null
                    // thumbnail, when no frame can be taken, leaves the result null.
                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(pathCurrent, MediaStore.Video.Thumbnails.MINI_KIND);
                    if (bitmap != null) {
                        fileParse = new ParseFile(fileName, FileHelper.bitmapArrayByte(bitmap));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            fileParse = null;
        }
        return fileParse;

    }

    public Bitmap getBitmapThumb(int rotation, int size) {
        File file = getCurrentFile();
        return decodeFileWithRotationIfNecessary(file, size, rotation);
    }

    /**
     * reduce size for post or up image on parse
     */
    public Bitmap decodeFileWithRotationIfNecessary(File file, int size, int rotation) {
        Bitmap bmap = null;
        Bitmap bMapRotate = null;
        try {
            try {
                bmap = decodeBitmapWithOptionResized(file, size, size);
            } catch (OutOfMemoryError oom) {
                Log.e(TAG, "Out of memory:" + oom);
                oom.printStackTrace();
            }

            int w = bmap.getWidth(), h = bmap.getHeight();
            int nw = w, nh = h;
            // The longer side is scaled down to size and the other side keeps the aspect ratio.
            // Example: 1000x600 with size 800 gives scale 0.6, so the target is 800x480. A bitmap
            // already within size keeps factors of 1 and is only rotated.
            int max = (w > h) ? w : h;
            Log.e("Scale 1: ", +w + " h=" + h + "");
            if (max > size) {
                if (max == w) {
                    float scale;
                    scale = h / (float) w;
                    nw = size;
                    nh = (int) (size * scale);
                    Log.e("Scale 1: ", +nw + " h=" + nh + "");
                } else {
                    float scale;
                    scale = w / (float) h;
                    nh = size;
                    nw = (int) (size * scale);
                    Log.e("Scale 2: ", +nw + " h=" + nh + "");
                }
            }
            Log.e("Scale 3: ", +nw + " h=" + nh + "");
            Matrix matrix = getMatrix(rotation);
            // The scale is applied after the rotation, in one matrix. createBitmap then produces
            // the rotated and scaled result; with 90 or 270 degrees the output width and height
            // swap.
            matrix.postScale((float) nw / w, (float) nh / h);
            // Filtering is off, so scaling samples pixels without smoothing.
            bMapRotate = Bitmap.createBitmap(bmap, 0, 0, bmap.getWidth(), bmap.getHeight(), matrix, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bMapRotate;
    }

    private Matrix getMatrix(int rotation) {
        Matrix mat = new Matrix();
        // The rotation is in degrees and turns about the origin. createBitmap moves the result
        // back into view.
        mat.postRotate(rotation);
        return mat;
    }

    /**
     * Same two-pass decode as bitmapFromFilePath, but with bounds chosen by the caller.
     */
    public static Bitmap decodeBitmapWithOptionResized(File file, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = calculateInSampleSizeSmallerThan(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
