/*
 * Shows one image full screen with PhotoView zoom, closing on either the close button or a double
 * tap by broadcasting a move back to the contents screen. The URL from the arguments is downloaded
 * by an AsyncTask into a single fixed file in the cache directory. onImageDownloaded then decodes
 * that file into mBitmap, recycling any earlier bitmap, and onDestroy recycles the last one. A
 * missing URL, a failed download or an undecodable file shows the no-image drawable and hides the
 * progress indicator.
 */
package net.quanebex.lnwmobile.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import net.quanebex.lnwmobile.MainActivity;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.common.ImageUtil;
import net.quanebex.lnwmobile.common.VolleyHelper;

import uk.co.senab.photoview.DefaultOnDoubleTapListener;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewFragment extends Fragment {
    private static final String TAG = "ImageViewFragment";
    private View ivClose;
    private ImageView ivImage;
    private View pbLoading;
    private PhotoViewAttacher mAttacher;
    private Bitmap mBitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_imageview, container,
                false);
        // Returning true consumes every touch on the root, so touches do not fall through to views
        // beneath this fragment.
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        ivClose = rootView.findViewById(R.id.iv_close);
        ivImage = (ImageView) rootView.findViewById(R.id.iv_image);
        pbLoading = rootView.findViewById(R.id.pb_loading);

        //initPhotoView
        mAttacher = new PhotoViewAttacher(ivImage);
        // Overriding onDoubleTap replaces the default double-tap zoom with closing the viewer.
        mAttacher.setOnDoubleTapListener(new DefaultOnDoubleTapListener(mAttacher) {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Intent intent = new Intent(Global.Broadcast.move);
                intent.putExtra("serial", MainActivity.MOVE_CONTENTS);
                getActivity().sendBroadcast(intent);
                return true;
            }
        });

        // initListener
        ivClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Global.Broadcast.move);
                intent.putExtra("serial", MainActivity.MOVE_CONTENTS);
                getActivity().sendBroadcast(intent);
            }
        });


        // A missing URL is raised as an exception so it shares the placeholder path with any
        // failure thrown while starting the download.
        try {
            final String url = getArguments().getString("url");
            if (url == null || url.isEmpty()) {
                throw new IllegalArgumentException("not exists url in arguments");
            }
            requestImage(url);
        } catch (Exception e) {
            e.printStackTrace();
            ivImage.setImageResource(R.drawable.noimage);
            pbLoading.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        super.onDestroy();
    }

    private void requestImage(String url) {
        url = VolleyHelper.encodeIfNeed(url);
        // Every preview reuses one file name and deletes the old file first. If the delete fails,
        // no download starts and the loading indicator stays visible.
        File cacheDir = new File(getActivity().getCacheDir(), "imagePreview.bitmap");
        if (cacheDir.exists()) {
            boolean r = cacheDir.delete();
            if (!r) {
                Log.w(TAG, "old image remove fail :: " + cacheDir.getAbsolutePath());
                return;
            }
        }
        new DownloadFileFromURL(cacheDir).execute(url);
    }

    private void onImageDownloaded(File file) {
        // The download can finish after the fragment has left its activity, and in that case the
        // views are not touched.
        if (getActivity() == null) {
            return;
        }

        if (file == null || !file.exists()) {
            ivImage.setImageResource(R.drawable.noimage);
            pbLoading.setVisibility(View.GONE);
            return;
        }

        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        // decodeFile returns null for a file that is not a decodable image, which leads to the
        // placeholder below.
        mBitmap = BitmapFactory.decodeFile(file.getPath());
        if (mBitmap == null) {
            ivImage.setImageResource(R.drawable.noimage);
            pbLoading.setVisibility(View.GONE);
            return;
        }
        ivImage.setImageBitmap(mBitmap);
        // update makes the attacher recompute its zoom and bounds for the new drawable.
        mAttacher.update();
        pbLoading.setVisibility(View.GONE);
    }

    /**
     * Takes the URL string as its parameter. The String result is always null, and onPostExecute
     * relies on the state of mFile instead.
     */
    private class DownloadFileFromURL extends AsyncTask<String, String, String> {
        private File mFile;

        public DownloadFileFromURL(File file) {
            if (file == null) {
                throw new RuntimeException("Target File is NULL");
            }
            mFile = file;
        }

        @Override
        protected String doInBackground(String... imageUrl) {
            int count;
            URLConnection conection = null;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(imageUrl[0]);
                conection = url.openConnection();
                conection.connect();

                // The content length is used only for the progress percentage; for example, 512 of
                // 2048 bytes publishes "25".
                int lenghtOfFile = conection.getContentLength();

                // The bytes are read from a second stream opened by url.openStream, while the
                // connection above only supplies the length.
                input = new BufferedInputStream(url.openStream(),
                        8192);
                output = new FileOutputStream(mFile);

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

            } catch (Exception e) {
                // Errors are logged and the partial file is deleted. onPostExecute still runs and
                // decides from the file whether to show the image.
                Log.e("Error: ", "image download failed", e);
                ImageUtil.closeQuietly(output);
                mFile.delete();
            } finally {
                // These run on both success and failure, closing both streams and disconnecting an
                // HTTP connection.
                ImageUtil.closeQuietly(output);
                ImageUtil.closeQuietly(input);
                if (conection instanceof HttpURLConnection) {
                    ((HttpURLConnection) conection).disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // After a failed download the file has been deleted, so onImageDownloaded finds no
            // file and shows the placeholder.
            onImageDownloaded(mFile);
        }

    }
}
