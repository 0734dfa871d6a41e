/*
 * An abstract editor screen for a post with a subject and a body that can hold inline images and
 * maps. Image picking goes out as broadcasts, and the picked files come back through mReceiver.
 * Each file is inserted into mEtContent, and its EXIF GPS position, if any, is sent to the view
 * model for a restaurant lookup. The result arrives in the map place delegate callback, which
 * offers a place list and inserts a map. Confirming uploads each image not yet on the server, one
 * at a time, through nextUpload, requestUpload and UploadRequest, then calls the subclass's
 * onUploadCompleted.
 */
package net.quanebex.lnwmobile.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.GeoDegree;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.common.NetworkRequest;
import net.quanebex.lnwmobile.common.Popup;
import net.quanebex.lnwmobile.common.UIUtil;
import net.quanebex.lnwmobile.dialog.ImageUploadProgressDialog;
import net.quanebex.lnwmobile.ozframework.common.OZFModelManager;
import net.quanebex.lnwmobile.ozframework.constant.OZFModelErrorType;
import net.quanebex.lnwmobile.ozframework.constant.OZFViewModelErrorCode;
import net.quanebex.lnwmobile.ozframework.data.OZFContentsElementData;
import net.quanebex.lnwmobile.ozframework.data.OZFMapPlaceData;
import net.quanebex.lnwmobile.ozframework.model.OZFMapPlaceModel;
import net.quanebex.lnwmobile.ozframework.model.OZFMapPlaceModelDelegate;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFContentsEditorViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModel;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFViewModelDelegate;
import net.quanebex.lnwmobile.widget.ContainerImageSpan;
import net.quanebex.lnwmobile.widget.ImageEditText;

public abstract class ContentsEditorFragment extends Fragment implements
		OZFMapPlaceModelDelegate {
	private static final String TAG = ContentsEditorFragment.class.getCanonicalName();
	protected View mLayout;

	/**
	 * Static, so every instance shares one model; each fragment adds itself as a delegate in
	 * onCreateView and removes itself in onDestroy.
	 */
	private static final OZFMapPlaceModel mMapPlaceModel = OZFModelManager
			.sharedInstance().getMapPlaceModel();

    // widget
    protected ImageView mInsertImage;
    protected TextView mBtnConfirm;
    protected ImageView mIvBack;
    protected EditText mEtSubject;
    protected ImageEditText mEtContent;

	// argument
	private OZFContentsElementData mContentsElementData;
	/**
	 * Stays -1 when the arguments carry no "postSeq".
	 */
	private int mPostSeq = -1;

	// context
	private ContainerImageSpan mUploadImageSpan = null;
	/**
	 * The span being uploaded and the temporary file made from it. nextUpload sets both, and
	 * UploadRequest.request and the response listener read them.
	 */
	private File mUploadImageFile = null;
	private NetworkRequest mLastRequest;

	/**
	 * Number of images in this upload run and how many have finished; they feed the first progress
	 * bar as "Image count/total".
	 */
	private int mUploadFileTotal = 0;
	private int mUploadFileCount = 0;
	private ImageUploadProgressDialog mUploadDialog = null;
	private ProgressDialog mProgressDialog = null;

	/**
	 * Byte counters for the second progress bar. They are kept as fields between callbacks so a
	 * finished upload can still show a full bar after the view model reports a total of 0.
	 */
	private long mTotalSize;
	private long mUploadedSize;

	/**
	 * Walks the pending, not-yet-uploaded spans; nextUpload takes one element per call.
	 */
	private Iterator<ContainerImageSpan> mUploadImagesIterator;

	/**
	 * Kept as a field so the popup's click listener can look up the chosen place by its index;
	 * each callback replaces it.
	 */
	OZFMapPlaceData[] data;
	@Override
	public void mapPlaceModeldidReceiveRestaurantPlaceDataFromCoordinateswithErrorType(
			OZFMapPlaceModel model, String[] coordinates, OZFModelErrorType errorType) {
    	// The places are read from the view model, not from the model argument. The popup lists
    	// their names in array order, so the clicked index `which` is also the index into data.
    	try {
			data = getContentsEditorViewModel().getRestaurantPlaceData();

			if (data.length > 0) {
				String[] addressList = new String[data.length];
				for (int i = 0; i < data.length; i++) {
					addressList[i] = data[i].getName();
				}
				Popup.show(Popup.Catalog.PopupAddressList, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling the list inserts nothing, and a failure while inserting the
						// chosen place is ignored silently.
						if(which != DialogInterface.BUTTON_NEGATIVE ) {
							try {
								insertMapImage(data[which]);
							} catch (Exception e) {
							}
						}
					}
				}, addressList);
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends a map container to the body, followed by a text line such as "Address: name / C B A
	 * " and a newline.
	 */
	private void insertMapImage(OZFMapPlaceData data) {
    	try {
			ImageEditText.ContainerImageData info = new ImageEditText.ContainerImageData();
			info.id = "0";
			info.type = "map";
			// The map URL centres on the place's latitude and longitude and puts a marker at the
			// same point.
			info.source = Global.GEODATA_HTTP_REQUEST_MAP_URL + "?center=" + data.getLatitude() + "," + data.getLongitude() + "&zoom=18&size=500x350&language=ko&markers=" + data.getLatitude() + "," + data.getLongitude() + "&sensor=false";

			mEtContent.appendMapData(info);
			mEtContent.append("Address: " + data.getName() + " / ");
			
			// Address lines are written in reverse order: "A\nB\nC" gives "C B A ".
			String[] address = data.getAddress().split("\n");
			for (int i = address.length; i > 0; i--) {
				mEtContent.append(address[i - 1] + " ");
			}
			mEtContent.append("\n");
		} catch (Exception e) {
			Log.e(TAG, "insert map image failed", e);
			Popup.show(Popup.Catalog.Error, null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayout = inflater.inflate(R.layout.fragment_contents_editor, container, false);
		mMapPlaceModel.addDelegate(this);
		// Returning true consumes every touch that reaches the root view, so it is not handled by
		// anything behind this layout.
		mLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

        this.mInsertImage = (ImageView)mLayout.findViewById(R.id.iv_insert_image);
        this.mEtSubject = (EditText)mLayout.findViewById(R.id.et_subject);
        this.mEtContent = (ImageEditText)mLayout.findViewById(R.id.et_content);

        this.mIvBack = (ImageView)mLayout.findViewById(R.id.iv_back);
        this.mBtnConfirm = (TextView)mLayout.findViewById(R.id.tv_confirm);

        // widget setting
        this.mIvBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back does not close the screen directly. It sends contents_front_close_confirm,
				// which this fragment's own receiver handles, so leaving goes through the same
				// empty-or-confirm check.
				getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_front_close_confirm));
			}
		});
		this.mEtContent.setTextIsSelectable(false);
		this.mInsertImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSelectImageTypePopup();
			}
		});
		this.mBtnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Subject is checked before content, and focus goes to the first empty field. Only
				// the positive button of the confirmation starts confirmAction.
				if (mEtSubject.getText().length() == 0) {
                    mEtSubject.requestFocus();
					Popup.show(Popup.Catalog.PopupInvalidInput, null);
					return;
				}

                if (mEtContent.getText().length() == 0) {
                    mEtContent.requestFocus();
					Popup.show(Popup.Catalog.PopupInvalidInput, null);
					return;
				}

				Popup.show(Popup.Catalog.PopupContentPostingConfirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									confirmAction();
								}
							}
						});
			}
		});

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Global.Broadcast.response_insert_image);
		intentFilter.addAction(Global.Broadcast.contents_front_close_confirm);
		// Registered here and unregistered in onDestroy; the receiver handles image results and
		// close requests.
		getActivity().registerReceiver(mReceiver, intentFilter);

		Bundle args = getArguments();
		// The fragment must be created with arguments, because getArguments() is used without a
		// null check.
		mContentsElementData = (OZFContentsElementData) args.getSerializable("contentsElementData");
		mPostSeq = args.getInt("postSeq", -1);

        if (savedInstanceState != null) {
        	// These keys must match the ones written in onSaveInstanceState.
        	this.mEtSubject.setText(savedInstanceState.getString("ContentsEditorFragment::subject"));
        	this.mEtContent.setText(savedInstanceState.getString("ContentsEditorFragment::content"));
        }

		return mLayout;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the plain string of each field is saved.
		outState.putSerializable("ContentsEditorFragment::subject", mEtSubject.getText().toString());
		outState.putSerializable("ContentsEditorFragment::content", mEtContent.getText().toString());
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mReceiver);
		mMapPlaceModel.removeDelegate(this);
	}

	/**
	 * Handles image results and close confirmation. Coordinates from photo EXIF data are collected
	 * as "lat,long" strings and sent for a place lookup at the end.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			List<String> coorList = new ArrayList<String>();
			if (Global.Broadcast.response_insert_image.equals(action)) {
				// Image results are accepted only after the user picked a source in
				// showSelectImageTypePopup. The flag is cleared below, so later results are
				// ignored until the next pick.
				if (!mIsSelectImage) {
					return;
				}
				//1. get file data
				String filename = intent
						.getStringExtra("file");

				// A single file arrives in "file" and several arrive in "file_paths"; both are
				// handled in the same way. A photo without both latitude and longitude adds no
				// coordinate.
				if (filename != null) {
					Uri uri = Uri.parse(filename);
					insertImage(uri);

					try {
						ExifInterface exif = new ExifInterface(filename);
						GeoDegree geoDegree = new GeoDegree(exif);
						if (geoDegree.getLatitude() != null && geoDegree.getLongitude() != null)
							coorList.add(geoDegree.getLatitude() + "," + geoDegree.getLongitude());
					} catch (Exception ignore) {
					}
				}
				//2. get file paths
				String[] filenameList = intent.getStringArrayExtra("file_paths");

				if (filenameList != null && filenameList.length > 0) {
					for (String fileinfo : filenameList) {
						Uri uri = Uri.parse(fileinfo);
						insertImage(uri);

						try {
							ExifInterface exif = new ExifInterface(
									fileinfo);
							GeoDegree geoDegree = new GeoDegree(exif);
							if (geoDegree.getLatitude() != null && geoDegree.getLongitude() != null)
								coorList.add(geoDegree.getLatitude() + "," + geoDegree.getLongitude());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				mIsSelectImage = false;
			} else if (Global.Broadcast.contents_front_close_confirm.equals(action)) {
                // Closes straight away when both fields are empty; otherwise the user must confirm
                // discarding the post.
                if (mEtSubject.getText().length() == 0 && mEtContent.getText().length()==0) {
					getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_front_close));
				} else {
					Popup.show(Popup.Catalog.PopupContentPostingCancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										getActivity().sendBroadcast(new Intent(Global.Broadcast.contents_front_close));
									}
								}
							});
				}
			}

			// The lookup runs only when the body has no map yet and at least one photo had GPS
			// data. The close branch never adds coordinates, so it never triggers a lookup.
			if (!mEtContent.isMapData() && coorList.size() != 0) {
				String[] coordinates = new String[coorList.size()];
				coordinates = coorList.toArray(coordinates);
				getContentsEditorViewModel().requestRestaurantPlaceFromCoordinates(
						coordinates);
			}
		}
	};

	public abstract OZFContentsEditorViewModel getContentsEditorViewModel();

	public void insertImage(Uri uri) {
		Log.i(TAG, "Insert Image " + uri);

		// A null uri is ignored. If the editor refuses the file, the user gets a popup instead.
		if (uri == null)
			return;
	
		if (mEtContent.addImageFile(uri) == false) {
			Popup.show(Popup.Catalog.PopupCannotAddImage, null);
		}
	}

	public void confirmAction() {
		UIUtil.hideKeyboard(getActivity());

		// Spans already marked as server images are dropped. They are copied into a LinkedList
		// first because the list from Arrays.asList is fixed-size and does not support iterator
		// removal. For example, 5 spans of which 2 are server images give a total of 3 and the
		// label "Image 0/3".
		ContainerImageSpan[] mUploadImages = mEtContent
				.getContinaerImageSpans();
		List<ContainerImageSpan> list = new LinkedList<ContainerImageSpan>(
				Arrays.asList(mUploadImages));
		mUploadImagesIterator = list.iterator();
		while (mUploadImagesIterator.hasNext()) {
			ContainerImageSpan span = mUploadImagesIterator.next();
			if (span.isServerImage()) {
				mUploadImagesIterator.remove();
			}
		}
		// A fresh iterator is needed because the first one was used up by the filtering loop.
		mUploadImagesIterator = list.iterator();
		mUploadFileTotal = list.size();
		if (mUploadDialog != null) {
			mUploadDialog.dismiss();
		}
		mUploadDialog = new ImageUploadProgressDialog(getActivity());
		// The dialog cannot be dismissed by the user. The cancel listener cancels a running
		// request and ends the run, but only if the dialog is cancelled from code.
		mUploadDialog.setCancelable(false);
		mUploadDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (mLastRequest != null
								&& mLastRequest.isRunning()) {
							mLastRequest.cancel();
						}
						Popup.show(Popup.Catalog.PopupCancelPost, null);
						resetUpload();
					}
				});
		mUploadDialog.setFirstLabel("Image " + 0 + "/" + mUploadFileTotal);
		mUploadDialog.setFirstMax(list.size());
		mUploadDialog.setFirstProgress(0);
		mUploadDialog.show();

		// Counters and the current span and file are reset before the chain starts. With nothing
		// to upload, nextUpload ends at once with onUploadCompleted.
		mUploadFileCount = 0;
		mUploadImageSpan = null;
		mUploadImageFile = null;
		nextUpload();
	}

	protected OZFContentsElementData getContentsElementData() {
		return mContentsElementData;
	}

	protected int getPostSeq() {
		return mPostSeq;
	}

	/**
	 * Runs on the layout's UI queue and does nothing once the fragment is detached; any earlier
	 * dialog is dismissed so dialogs never stack.
	 */
	protected void showPopupWatingForResponse() {
		mLayout.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null) {
					return;
				}
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				mProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.MessageWaitingForResponse), true, false);
				mProgressDialog.show();
			}
		});
	}

	/**
	 * Dismisses the waiting dialog on the UI queue and clears the field so a later show starts
	 * fresh.
	 */
	protected void clearPopupWatingForResponse() {
		mLayout.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null) {
					return;
				}
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				mProgressDialog = null;
			}
		});
	}

	/**
	 * Copies the byte counts from the view model and redraws the second bar on the UI queue.
	 */
	private void updateUploadDialog() {
		if (mUploadDialog != null) {
			// If the view model's total is 0 while an earlier total is known, the upload is
			// treated as complete, with uploaded equal to total.
			if (getContentsEditorViewModel().getTotalSize() == 0 && mTotalSize != 0) {
				mUploadedSize = mTotalSize;
			} else {
				mUploadedSize = getContentsEditorViewModel().getUploadedSize();
				mTotalSize = getContentsEditorViewModel().getTotalSize();
			}

			mLayout.post(new Runnable() {
				@Override
				public void run() {
					if (getActivity() == null) {
						return;
					}
					if (mTotalSize != 0 && mUploadDialog != null
							&& mUploadDialog.isShowing()) {
						// Computed in double to avoid integer division: 50000 of 200000 bytes
						// gives 25.
						mUploadDialog
								.setSecondProgress((int) ((double) mUploadedSize
										/ (double) mTotalSize * 100));
						mUploadDialog.setSecondLabel(mUploadedSize + "/"
								+ mTotalSize);
					}
				}
			});
		}
	}



	/**
	 * Set when the user picks a source; mReceiver checks it and clears it.
	 */
	private boolean mIsSelectImage = false;

	private void showSelectImageTypePopup() {
		CharSequence[] items = {
				getString(R.string.ButtonCaptureCamera),
				getString(R.string.ButtonSelectAlbum)
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				mIsSelectImage = true;
				// Item 0 requests the camera and any other item the album. The host answers with
				// response_insert_image.
				if (item == 0) {
					getActivity().sendBroadcast(new Intent(Global.Broadcast.request_capture_image));
				} else {
					getActivity().sendBroadcast(new Intent(Global.Broadcast.request_pick_image));
				}

				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.ButtonCancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * A NetworkRequest that also receives view model callbacks. Starting it makes it the delegate
	 * and uploads the current temporary file.
	 */
	private class UploadRequest extends NetworkRequest implements
			OZFViewModelDelegate {
		public UploadRequest(boolean overlap,
				NetworkRequest.NetworkRequestListener listener) {
			super(overlap, listener);
		}

		@Override
		protected void request() {
			getContentsEditorViewModel().setDelegate(this);
			getContentsEditorViewModel().requestUploadImage(mUploadImageFile.getPath());
		}

		@Override
		protected void cleanup() {
		}

		@Override
		public void didUpdateViewModelWithErrorCode(OZFViewModel viewmodel,
				OZFViewModelErrorCode errorCode) {
			// Ignores callbacks from other view models. Progress updates only refresh the bar; any
			// other code ends the request and is passed to mLastRequest.
			if (viewmodel != getContentsEditorViewModel())
				return;

			if (errorCode == OZFViewModelErrorCode.UploadProgress) {
				updateUploadDialog();
				return;
			}
			mLastRequest.dispatchResponse(errorCode);
		}
	};

	/**
	 * Moves to the next pending span and turns it into a temporary file with createFile(1600). If
	 * no file can be made, the dialog closes and the run stops without calling onUploadCompleted.
	 * When nothing is left, the dialog closes and onUploadCompleted is called.
	 */
	private void nextUpload() {
		if (getContentsEditorViewModel() == null) {
			return;
		}

		if (mUploadImagesIterator != null && mUploadImagesIterator.hasNext()) {
			mUploadImageSpan = mUploadImagesIterator.next();
			mUploadImageFile = mUploadImageSpan.createFile(1600);
			if (mUploadImageFile == null) {
				if (mUploadDialog != null) {
					mUploadDialog.dismiss();
				}
				Popup.show(Popup.Catalog.PopupRemoveSomeImage, null);
				return;
			}
			requestUpload();
		} else {
			if (mUploadDialog != null) {
				mUploadDialog.dismiss();
			}
			onUploadCompleted();
		}
	}

	private void requestUpload() {
		if (getContentsEditorViewModel() == null) {
			return;
		}
		// Does not start a second upload while an earlier UploadRequest is still running.
		if (mLastRequest != null
				&& mLastRequest.getClass() == UploadRequest.class
				&& mLastRequest.isRunning()) {
			return;
		}

		if (mUploadImageFile == null) {
			Log.w(TAG, "Upload Image File is NULL");
			resetUpload();
			Popup.show(Popup.Catalog.Error, null);
			return;
		}
		if (mUploadDialog != null) {
			mLayout.post(new Runnable() {
				@Override
				public void run() {
					if (getActivity() == null) {
						return;
					}
					// Resets the second bar to 0% and labels it with the new file's size in bytes.
					mUploadDialog.setSecondLabel("0/" + mUploadImageFile.length());
					mUploadDialog.setSecondMax(100);
					mUploadDialog.setSecondProgress(0);
				}
			});
		}
		// Any previous request is cancelled before a new one starts, and the new one is stored
		// only after start().
		if (mLastRequest != null) {
			mLastRequest.cancel();
		}
		UploadRequest request = new UploadRequest(true, new NetworkRequest.NetworkRequestListener() {
			@Override
			public void onTimeout(NetworkRequest netReq) {
			}

			@Override
			public void onCancel(NetworkRequest netReq) {
			}

			@Override
			public void onResponse(NetworkRequest netReq, OZFViewModelErrorCode errorCode) {
				// Any code other than None stops the run and shows an error.
				if (errorCode != OZFViewModelErrorCode.None) {
					resetUpload();
					Popup.show(Popup.Catalog.Error, null);
					return;
				}
				updateUploadDialog();
				mUploadFileCount++;
				// The temporary file is deleted once the upload succeeds; a failed delete is only
				// logged.
				if (!mUploadImageFile.delete()) {
					Log.w(TAG, "temp image file remove fail");
				}

				ImageEditText.ContainerImageData t = new ImageEditText.ContainerImageData();

				if (t.source != null
						&& t.source
								.startsWith("http://maps.google.com/maps/api/staticmap")) {
					t.type = "map";
				} else {
					t.type = "image";
				}

				t.filename = mUploadImageFile.getName();
				// The uploaded path and mime type from the view model are stored on the span,
				// turning it into a server image.
				t.source = getContentsEditorViewModel().getPath();
				t.fileuuid = "";
				t.mimetype = getContentsEditorViewModel().getMimeType();

				mUploadImageSpan.convertServerImage(t);

				if (mUploadDialog != null) {
					mLayout.post(new Runnable() {
						@Override
						public void run() {
							if (getActivity() == null) {
								return;
							}
							mUploadDialog.setFirstLabel("Image "
									+ mUploadFileCount + "/" + mUploadFileTotal);
							mUploadDialog.setFirstProgress(mUploadFileCount);
						}
					});
				}
				// The next upload is posted to the UI queue, so it starts after this callback
				// returns and never on a detached fragment.
				mLayout.post(new Runnable() {
					@Override
					public void run() {
						if (getActivity() == null) {
							return;
						}
						nextUpload();
					}
				});
			}
		});
		request.start();
		mLastRequest = request;
	}

	/**
	 * Called by nextUpload once every pending image has been uploaded, or at once when there were
	 * none.
	 */
	public abstract void onUploadCompleted();

	/**
	 * Only closes the upload dialog; the counters and iterator are reset by the next
	 * confirmAction.
	 */
	private void resetUpload() {
		if (mUploadDialog != null) {
			mUploadDialog.dismiss();
		}
	}

}
