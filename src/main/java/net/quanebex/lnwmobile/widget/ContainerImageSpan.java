/*
 * Shows an image inline in editable text, either decoded from a local URI or built from a bitmap
 * supplied with its container data. Both constructors end in setupDrawable, which scales the
 * bitmap to about 92% of the parent view's width and stores the drawable that getDrawable and
 * getSize report. createFile decodes the local image again at a requested width and writes it as a
 * JPEG into the cache directory. Spans with no URI count as server images, and createFile returns
 * null for them. Clicks reach the registered listener through performClickEvent.
 */
package net.quanebex.lnwmobile.widget;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.style.DynamicDrawableSpan;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.quanebex.lnwmobile.MainActivity;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.common.ImageUtil;

public class ContainerImageSpan extends DynamicDrawableSpan{
    /**
     * Caps the width of the bitmap decoded by the URI constructor; the drawable shown on screen is
     * rescaled to the view width separately.
     */
    public static final int MAX_WIDTH = 400;
    private static final String TAG = ContainerImageSpan.class.getSimpleName();
	
    private final View mParentView;
    /**
     * A null value marks a server image. The URI constructor sets it, and convertServerImage
     * clears it.
     */
    private Uri mURI = null;
    private ImageEditText.ContainerImageData mContainerImageData;
    private Bitmap mBitmapImage = null;
    /**
     * Never null once a constructor returns, because every branch of setupDrawable assigns it;
     * getSize relies on this and dereferences it without a check.
     */
    private Drawable drawable = null;
    private OnClickEventListener mOnClickEventListener = null;

    public ContainerImageSpan(View parentView, Uri uri) {
        mParentView = parentView;

        try {
            // An OutOfMemoryError here, or an IOException inside createBitmap, leaves mBitmapImage
            // null, so setupDrawable uses a zero-size transparent drawable.
            mBitmapImage  = createBitmap(uri, MAX_WIDTH);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        mURI = uri;
        setupDrawable();
    }

    public ContainerImageSpan(View parentView, ImageEditText.ContainerImageData containerImageData, Bitmap bitmap) {
        // mURI stays null on this path, so a span made here is always a server image.
        if (containerImageData == null || bitmap == null) {
            throw new IllegalArgumentException();
        }

        mParentView = parentView;
        mContainerImageData = containerImageData;
        mBitmapImage = bitmap;

        setupDrawable();
    }

    // 幅が任意のサイズ以下のBitmapを生成（向きはExif等に合わせて補正）
    // 読み込みに失敗した場合はnullを返す
    private Bitmap createBitmap(Uri uri, int maxWidth) throws OutOfMemoryError {
        Bitmap bitmap = null;
        File file = null;
        FileDescriptor fd = null;
        FileInputStream fileInputStream = null;
        ParcelFileDescriptor parcelFileDescriptor = null;

        try{
            String path = null;

            path = ImageUtil.getRealImagePath(uri);
            try {
                file = new File(path);
                // An unreadable path, or a null path that makes new File throw, leaves file null,
                // so the descriptor comes from the content resolver instead.
                if (!file.canRead()) {
                    file = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (file != null) {
                fileInputStream = new FileInputStream(file);
                fd = fileInputStream.getFD();
            } else {
                parcelFileDescriptor = MainActivity.mContext.getContentResolver().openFileDescriptor(uri, "r");
                fd = parcelFileDescriptor.getFileDescriptor();
            }

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd, null, opts);
            // 現在のビットマップサイズ
            int scaledW    = opts.outWidth;
            int scaledH    = opts.outHeight;
            // Each halving of the width adds one to inSampleSize until the width drops below twice
            // maxWidth. For a 3000-wide image and maxWidth 400, the width goes 3000, 1500, 750 and
            // inSampleSize becomes 3. BitmapFactory rounds 3 down to 2, so the decoded width is
            // 1500.
            int inSampleSize = 1;
            // 読み込んでいいビットマップサイズか決める
            while(!(scaledW < maxWidth * 2)) {
                // 2で割り算していく
                scaledW /= 2;
                scaledH /= 2;
                inSampleSize += 1;
            }
            Log.d(TAG, "scaled size: " + scaledW + " x " + scaledH);
            Log.d(TAG, "image scaled to " + inSampleSize);

            BitmapFactory.Options resizedOpts = new BitmapFactory.Options();
            resizedOpts.inSampleSize = inSampleSize;
            bitmap = BitmapFactory.decodeFileDescriptor(fd, null, resizedOpts);

            // 任意の横幅に縮小しておく
            if(bitmap != null){
                // For a 1500x1000 decode and maxWidth 400, the height becomes 400*1000/1500 = 266
                // after integer division. The larger bitmap is recycled once the scaled copy
                // exists.
                if(bitmap.getWidth() > maxWidth) {
                    int dstXLen = maxWidth;
                    int dstYLen = maxWidth * bitmap.getHeight() / bitmap.getWidth();
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, dstXLen, dstYLen, false);
                    bitmap.recycle();
                    bitmap = resizedBitmap;
                }
            }

            // For files, the value is the EXIF orientation tag code. For content URIs, it is the
            // MediaStore orientation column, or -1 if the query does not return exactly one row.
            // It stays 0 if the cursor is null.
            int orientation = 0;
            if (file != null) {
                ExifInterface exif = null;
                exif = new ExifInterface(file.getPath());
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);

            } else {
                Cursor cursor = MainActivity.mContext.getContentResolver()
                        .query(uri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
                                null, null, null);

                if (cursor != null) {
                    if (cursor.getCount() != 1) {
                        orientation = -1;
                    } else {
                        cursor.moveToFirst();
                        orientation = cursor.getInt(0);
                    }
                    cursor.close();
                }
            }

            // Only positive values lead to a rotation; 0 and -1 keep the bitmap as decoded.
            if (orientation > 0) {
                bitmap = ImageUtil.exifOrientationBitmap(bitmap, orientation);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Only one of the two sources was opened, and this closes whichever it was.
            try{
                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                }

            }catch(Exception e){
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    private void setupDrawable() {
        if (mBitmapImage == null) {
            // Drawableはサイズ0の透明画像としてセットしておく
            if (drawable == null){
                drawable = new ColorDrawable(0x00000000); // 完全な透明色を持ったドローアブル
            }
            drawable.setBounds(0, 0, 0, 0);

        } else {
            // bitmap is not null
            int parentViewWidth = mParentView.getWidth();
            // Before layout the view width is 0, so Global.CONTENTS_WIDTH is used. For a width of
            // 1000, the target becomes 920 wide, and a 400x266 bitmap scales to 920*266/400 = 611
            // high.
            parentViewWidth = (parentViewWidth == 0) ? Global.CONTENTS_WIDTH : parentViewWidth;
            // 少し幅小さめにしておく
            parentViewWidth = Math.round(parentViewWidth * 0.92f);
            int resizedHeight = parentViewWidth * mBitmapImage.getHeight() / mBitmapImage.getWidth();

            try {
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(mBitmapImage, parentViewWidth, resizedHeight, false);

                drawable = new BitmapDrawable(mParentView.getResources(), resizedBitmap);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                drawable = new ColorDrawable(0x00cccccc); // エラー起きた時のドローアブル
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
        }
    }

    @Override
    public Drawable getDrawable() {
        // ここでセットしたdrawableが指定される。
        return drawable;
    }

    @Override
    public int getSize (Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // drawableの下端をベースラインに合わせる
        if (fm != null) {
            // The ascent becomes minus the drawable height and the descent becomes 0, so the line
            // grows to hold the image with its bottom on the baseline. The returned width is 0 for
            // the transparent fallback.
            fm.ascent = -drawable.getBounds().bottom;
            fm.descent = 0;
            fm.top = fm.ascent;
            fm.bottom = 0;
        }
        return drawable.getBounds().right;
    }

    public boolean isServerImage() {
        return (mURI == null);
    }

    public ImageEditText.ContainerImageData getContainerImageData() {
        return mContainerImageData;
    }

    /**
     * Only the URI and container data change; the bitmap and drawable are kept. From here on,
     * createFile returns null.
     */
    public void convertServerImage(ImageEditText.ContainerImageData containerImageData) {
        mURI = null;
        mContainerImageData = containerImageData;
    }

    // 同期的ファイル取得
    public File createFile(int attachedImageTargetWidth) {
        // The name is "resized_" plus the source file name, with ".jpg" added unless it already
        // ends that way, ignoring case. For example, IMG_1.png becomes resized_IMG_1.png.jpg. The
        // same source always maps to the same cache file, and writing it again overwrites it.
        String srcDstName = "resized_image.jpg";
        Bitmap bitmap = null;

        if (mURI != null) { // ローカルの画像の時
            try {
                String path = ImageUtil.getRealImagePath(mURI);
                File file = new File(path);
                srcDstName = "resized_" + file.getName();

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!srcDstName.toLowerCase().endsWith(".jpg")) {
                srcDstName += ".jpg";
            }

            try {
                // The image is decoded again from the URI at the requested width rather than taken
                // from mBitmapImage.
                bitmap = createBitmap(mURI, attachedImageTargetWidth);

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return null;
            }

        } else { // サーバー上の画像の時
            // ファイル生成の必要なし
        }

        if (bitmap == null) {
            return null;
        }

        FileOutputStream fos = null;
        File file = new File(mParentView.getContext().getCacheDir(), srcDstName);
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            // The stream is closed before copyExif so the EXIF copy reads a complete JPEG. The
            // finally block handles the case where compress or close throws first.
            fos.close();

            if (mURI != null) {
                String srcPath = ImageUtil.getRealImagePath(mURI);
                if (srcPath != null) {
                    ImageUtil.copyExif(srcPath, file.getPath(), true);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    public static interface OnClickEventListener{
        public void onClick(ContainerImageSpan span, int position);
    }
    public void setOnClickEventListener(OnClickEventListener onClickEventListener){
        this.mOnClickEventListener = onClickEventListener;
    }
    public void performClickEvent(int position){
        // With no listener nothing happens, not even the click sound.
        if(this.mOnClickEventListener == null){
            return;
        }
        if(this.mParentView != null){
            // このビューにクリック音を適用する
            this.mParentView.playSoundEffect(SoundEffectConstants.CLICK);
        }
        this.mOnClickEventListener.onClick(this, position);
    }

    public Bitmap getBitmap() {
        return mBitmapImage;
    }
}
