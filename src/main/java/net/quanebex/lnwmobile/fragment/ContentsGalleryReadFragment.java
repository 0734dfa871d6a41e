/*
 * Shows one gallery post: the post's title image is downloaded into a fixed cache file, then
 * decoded and displayed with its subject, date, writer and a short EXIF summary, or a no-image
 * layout when the file is missing or can't be decoded. onCreateView builds the cell view model
 * from the fragment arguments and starts the first download, and refresh repeats it. The AsyncTask
 * writes the file in the background and hands the same File to onImageDownloaded on the UI thread,
 * which also hides the loading indicator and broadcasts that the refresh finished. Back,
 * go-to-post and floating-button state are sent to the hosting activity as broadcasts.
 */
package net.quanebex.lnwmobile.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.DateUtil;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.common.ImageUtil;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.data.OZFListIndexData;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsListCellViewModel;

public class ContentsGalleryReadFragment extends ContentsActionFragment {

    private static final String TAG = "ContentsGalleryReadFragment";

    private ImageView mIvBack;

    private TextView mTvSubject;
    private TextView mTvDate;
    private TextView mTvNickname;

    private ImageView mIvImage;
    private TextView mTvExif;
    private TextView mTvGopost;
    private ScrollView mSvContents;

    private View mLoading;

    private View mLayoutNoImage;

    /**
     * Built from the "contentsElementData" and "listIndexData" arguments in onCreateView; it
     * supplies the image URL, texts and post data, and is destroyed and cleared in onDestroy.
     */
    private OZFContentsListCellViewModel ozContentsCellViewModel = null;
    /**
     * Decoded image owned by this fragment; it is recycled when a new download replaces it and in
     * onDestroy, and it is null when the last decode failed.
     */
    private Bitmap mBitmap = null;

    private View mLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.fragment_contents_gallery_read, container, false);

        //UI Setting
        //  Top
        mTvSubject = (TextView) mLayout.findViewById(R.id.tv_subject);
        mIvBack = (ImageView) mLayout.findViewById(R.id.iv_back);
        mTvDate = (TextView) mLayout.findViewById(R.id.tv_date);
        mTvNickname = (TextView) mLayout.findViewById(R.id.tv_nickname);
        //  Contents
        mIvImage = (ImageView) mLayout.findViewById(R.id.iv_image);
        mTvExif = (TextView) mLayout.findViewById(R.id.tv_exif);
        mTvGopost = (TextView) mLayout.findViewById(R.id.tv_gopost);
        mSvContents = (ScrollView) mLayout.findViewById(R.id.sv_content);
        //  NoImage
        mLayoutNoImage = mLayout.findViewById(R.id.layout_noimage);

        //Event Setting
        mLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Global.Broadcast.contents_back);
                getActivity().sendBroadcast(intent);
            }
        });
        mTvGopost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Global.Broadcast.contents_move);
                intent.putExtra("from", 17);
                intent.putExtra("serial", ContentsFragment.CONTENTS_CONTENT_READ);
                // Both extras come from the view model, so the receiver gets the element data and
                // post sequence of this gallery item.
                intent.putExtra("contentsElementData", ozContentsCellViewModel.getTargetContentsElementData());
                intent.putExtra("postSeq", ozContentsCellViewModel.getPostSeq());
                getActivity().sendBroadcast(intent);
            }
        });

        //Refresh
        mLoading = mLayout.findViewById(R.id.layout_loading);
        // The indicator change is posted, so it appears after the current layout pass; the
        // matching hide is at the end of onImageDownloaded.
        showIndicator();

        //OPERATTION
        OZFContentsElementData contentsElementData = (OZFContentsElementData) getArguments().getSerializable("contentsElementData");
        OZFListIndexData listIndexData = (OZFListIndexData) getArguments().getSerializable("listIndexData");
        // getArguments() must have been set by whoever creates this fragment, and both values are
        // read back as Serializable.
        ozContentsCellViewModel = OZFContentsListCellViewModel.createInstanceWithContentsElementDataAndListIndexData(contentsElementData, listIndexData);
        requestImage();

        return mLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (ozContentsCellViewModel != null) {
            ozContentsCellViewModel.destroyInstance();
            ozContentsCellViewModel = null;
        }

        // Skipped when the last decode failed and left null, or when the bitmap has already been
        // recycled.
        if(mBitmap!=null && mBitmap.isRecycled()==false)
            mBitmap.recycle();
    }

    @Override
    public void onActive() {
        super.onActive();
        // Each time the fragment becomes active, the floating buttons are reset for this read-only
        // view.
        updateGlobalButtonState();
    }

    @Override
    public void refresh() {
        showIndicator();
        requestImage();
    }

    //////////////////////////////////////////////////////
    // IMAGE REQUEST
    private void requestImage() {
        // Every request reuses one cache file, so the previous download is deleted first; if that
        // delete fails the method returns before starting a download, and onImageDownloaded is not
        // called for this request.
        String imageURLString = ozContentsCellViewModel.getTitleImageURL();

        File targetFile = new File(getActivity().getCacheDir(), "galleryRead.bitmap");
        if(targetFile.exists())
        {
            if(!targetFile.delete())
            {
                Log.w(TAG, "old image remove fail :: " + targetFile.getAbsolutePath());
                return;
            }
        }

        // Absolute http or https URLs are fetched as given; any other value is appended to
        // Global.IMAGE_URL, so "a/b.jpg" becomes Global.IMAGE_URL + "a/b.jpg".
        if (imageURLString.startsWith("http://") || imageURLString.startsWith("https://")) {
                new DownloadFileFromURL(targetFile).execute(imageURLString);
        } else {
            String imageURLPrefix = Global.IMAGE_URL;
            imageURLPrefix += imageURLString;
            new DownloadFileFromURL(targetFile).execute(imageURLPrefix);
        }
    }

    private void onImageDownloaded(File imageFile) {
        // Runs from onPostExecute, possibly after the fragment has been detached; without an
        // activity the views and broadcasts below are skipped.
        if (getActivity() == null) {
            return;
        }

        mTvSubject.setText(ozContentsCellViewModel.getSubject());
        mTvDate.setText(DateUtil.getTimeOrDateFormat(ozContentsCellViewModel.getWriteDate()));
        mTvNickname.setText(ozContentsCellViewModel.getWriterNickname());

        // doInBackground removes the file after a failed download, and this is reached after failed
        // downloads too; only the file's presence decides between the image and the no-image layout.
        if (imageFile != null && imageFile.exists()) {
            // Recycling the bitmap from an earlier refresh frees its memory before the new one is
            // decoded.
            if(mBitmap!=null) {
                if(mBitmap.isRecycled() == false)
                    mBitmap.recycle();
            }
            // decodeFile returns null for data it cannot decode; the no-image layout is shown then.
            mBitmap = BitmapFactory.decodeFile(imageFile.getPath());
            mIvImage.setImageBitmap(mBitmap);


            // The EXIF data is read from the same downloaded file that was just decoded.
            ExifReader exifReader = new ExifReader(imageFile.getPath());
            // Aperture, shutter speed and ISO joined with " | "
            String[] cameraValues = {exifReader.getFNumber(), exifReader.getExposureTime(), exifReader.getISOSpeed()};
            String model = exifReader.getModel();
            // Null values are skipped and no separator precedes the first, so a file without an
            // ISO tag gives "f/2.8 | 1/250s".
            String cameraValue = "";
            for (String value : cameraValues) {
                if (value != null) {
                    cameraValue += (cameraValue.equals("")?"":" | ") + value;
                }
            }
            String createDate = exifReader.getDateTime();

            // Each present value gets its own line, model first and date last.
            String exifString = "";
            exifString += model!=null ? (model + "\n") : "";
            exifString += cameraValue!=null ? (cameraValue + "\n") : "";
            exifString += createDate!=null ? (createDate + "\n") : "";

            mTvExif.setVisibility(View.VISIBLE);
            mTvExif.setText(exifString);

            // Posted so the heights below are read after the new image has been laid out.
            mIvImage.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }

                    int scrollHeight = (int) getResources().getDimension(R.dimen.contents_gallery_info_height);
                    int ScreenHeight = mSvContents.getChildAt(0).getHeight();
                    // Scrolls down by the info height only when the content overflows the visible
                    // area by at least that height: with a 1000px view, 200px info height, 1300px
                    // content and no padding, 1199 < 1300, so it scrolls to y=200.
                    if (mSvContents.getHeight() + scrollHeight - 1 < ScreenHeight + mSvContents.getPaddingTop() + mSvContents.getPaddingBottom()) {
                        mSvContents.scrollTo(0, scrollHeight);
                    }
                }
            });

            mIvImage.setVisibility(mBitmap != null ? View.VISIBLE : View.GONE);
            mLayoutNoImage.setVisibility(mBitmap != null ? View.GONE : View.VISIBLE);
        } else {
            mIvImage.setVisibility(View.GONE);
            mLayoutNoImage.setVisibility(View.VISIBLE);
        }

        // Sent for failed and successful downloads alike, so the receiver can end its refresh
        // state either way.
        Intent intent = new Intent(Global.Broadcast.contents_on_refresh_finished);
        getActivity().sendBroadcast(intent);

        mLoading.setVisibility(View.INVISIBLE);
    }

    private void showIndicator() {
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                mTvExif.setVisibility(View.INVISIBLE);
                mLoading.setVisibility(View.VISIBLE);
            }
        });
    }

    private void updateGlobalButtonState() {
        // An inactive fragment sends nothing, so only the active one sets the button state.
        if (!isActive()) return;
        synchronized (getActivity()) {
            Intent intent = new Intent(Global.Broadcast.contents_floating_button_update);
            // All seven buttons are set to 0 for this view, and side zoom is turned off by a
            // second broadcast.
            intent.putExtra("share", 0);
            intent.putExtra("bookmark", 0);
            intent.putExtra("reply", 0);
            intent.putExtra("comment", 0);
            intent.putExtra("modify", 0);
            intent.putExtra("delete", 0);
            intent.putExtra("write", 0);
            getActivity().sendBroadcast(intent);

            intent = new Intent(Global.Broadcast.side_zoom_disable);
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Wraps ExifInterface so that each getter returns null when the file could not be opened or
     * the tag is absent, and formats the camera values for display.
     */
    private class ExifReader {
        public ExifReader(String imageFilePath) {
            try {
                metadata = new ExifInterface(imageFilePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * The null initializer runs before the constructor body even though the field is declared
         * below it, so it does not overwrite the value set there.
         */
        private ExifInterface metadata = null;

        public String getModel() {
            if(metadata == null)
                return null;
            return metadata.getAttribute(ExifInterface.TAG_MODEL);
        }
        public String getFNumber() {
            // Returns null below Honeycomb, as getExposureTime and getISOSpeed also do, so on
            // those versions the summary holds only the model and the date.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                return null;

            if(metadata == null)
                return null;
            String result = metadata.getAttribute(ExifInterface.TAG_F_NUMBER);

            if(result == null)
                return null;
            return "f/" + result;
        }
        public String getExposureTime() {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                return null;

            if(metadata == null)
                return null;
            String result = metadata.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
            if(result == null)
                return null;

            // EXIF stores exposure in seconds; one second or longer is shown as stored, shorter ones
            // as 1/N with N rounded up. E.g. "0.004" gives 250, so "1/250s"; "0.3" gives 3.33, so "1/4s".
            double realShutterSpeed = Double.parseDouble(result);
            // Zero or negative exposure values are dropped rather than inverted.
            if(realShutterSpeed <= 0)
                return null;
            if(realShutterSpeed >= 1)
                return result + "s";
            realShutterSpeed = 1 / realShutterSpeed;
            int denominator = (int)Math.ceil(realShutterSpeed);
            return "1/" + denominator + "s";
        }
        public String getDateTime() {
            if(metadata == null)
                return null;
            return metadata.getAttribute(ExifInterface.TAG_DATETIME);
        }
        public String getISOSpeed() {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                return null;

            if(metadata == null)
                return null;
            String result = metadata.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
            if(result == null)
                return null;
            return "ISO " + result;
        }
        public String getLatitude() {
            if(metadata == null)
                return null;
            return metadata.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
        }
        public String getLongitude() {
            if(metadata == null)
                return null;
            return metadata.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
        }
    }

    /**
     * Downloads one URL into the file given at construction, then calls onImageDownloaded with
     * that file on the UI thread; the result string is always null.
     */
    private class DownloadFileFromURL extends AsyncTask<String, String, String> {

        private File mFile = null;
        public DownloadFileFromURL(File targetFile) {
            // A null target is rejected at once, because both the error path and onImageDownloaded
            // use mFile.
            if(targetFile == null)
                throw new RuntimeException("Target File is NULL");

            mFile = targetFile;
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(f_url[0]);
                // This connection is used only to read the content length; the data itself comes
                // from a second stream opened by url.openStream().
                URLConnection connection = url.openConnection();
                connection.connect();
                int lenghtOfFile = connection.getContentLength();

                // download the file
                input = new BufferedInputStream(url.openStream(),
                        8192);

                // Output stream
                output = new FileOutputStream(mFile);

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                Log.e("Error: ", "image download fail", e);
                // The output is closed before a partial file is removed, so onImageDownloaded
                // finds no file and shows the no-image layout.
                ImageUtil.closeQuietly(output);
                if(mFile.exists() && !mFile.delete())
                    Log.w(TAG, "partial image remove fail :: " + mFile.getAbsolutePath());
            } finally {
                ImageUtil.closeQuietly(output);
                ImageUtil.closeQuietly(input);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // The result argument is ignored, and the outcome is judged only by whether mFile
            // still exists.
            onImageDownloaded(mFile);
        }
    }
}
