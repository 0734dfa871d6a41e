package net.quanebex.lnwmobile.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.common.Popup;
import net.quanebex.lnwmobile.common.VolleyHelper;
import net.quanebex.lnwmobile.ozframework.viewmodel.OZFMainViewModel;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class ImageEditText extends EditText {
	private static final String TAG = ImageEditText.class.getSimpleName();
	/**
	 * Maximum width in pixels passed to every ImageRequest; the max height of 0 leaves the height
	 * unconstrained, so images scale by width with CENTER_INSIDE.
	 */
	private static final int NETWORK_IMAGE_WIDTH = 300;//px
	/**
	 * Static, so all instances share it; it is only used to read the key that is inserted into
	 * static map URLs.
	 */
	private static final OZFMainViewModel mOZFMainViewModel= OZFMainViewModel.createInstance();
	

	/**
	 * A touch counts as a tap only if it is released within this time and moves less than
	 * MAX_CLICK_DISTANCE, which distance() measures in dp.
	 */
	private static final int MAX_CLICK_DURATION = 1000;// Milliseconds
    private static final int MAX_CLICK_DISTANCE = 15;// dp


    /**
     * Time and position of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from a drag.
     */
    private long pressStartTime;
    private float pressedX ;
    private float pressedY;

    
	private int mOldSelection = -1;
	
	/**
	 * Metadata of one image container, read from the containers section of the XML and written
	 * back by getXML; the values are kept as trimmed strings.
	 */
	public static class ContainerImageData{
		public String id;
		public String type;
		public String filename;
		public String source;
		public String fileuuid;
		public String mimetype;
	}
	
	/**
	 * Container id mapped to the [start, end) of its placeholder in the text that setXML builds;
	 * both maps are cleared on each setXML.
	 */
	private final Map<Integer, int[]> mContainerRanges = new HashMap<Integer, int[]>();
	/**
	 * Container id mapped to the metadata from the containers section; only ids present in both
	 * maps are downloaded.
	 */
	private final Map<Integer, ContainerImageData> mContainerDatas = new HashMap<Integer, ContainerImageData>();
	private ProgressDialog mImageDownloadDialog;
	/**
	 * Download queue state that nextImageLoad advances: the next index into mImageDownloadKeySet
	 * and the number of ids to fetch.
	 */
	private int mImageDownloadCurrentIndex = 0;
	private int mImageDownloadTotalCount = 0;
	private ArrayList<Integer> mImageDownloadKeySet = null;
	
	
	public ImageEditText(Context context) {
		super(context);
		init();
	}

	public ImageEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImageEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Dismissing here keeps the progress dialog from outliving the view when it is detached in
		// the middle of a download.
		if (mImageDownloadDialog != null)
			mImageDownloadDialog.dismiss();
	}
	
	// '\ufffc' (object replacement character) marks the position of an image
	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		// Only a collapsed cursor in non-empty text is adjusted, so that a newline separates each
		// image from its neighbours and the cursor does not rest against a placeholder.
		if (selStart == selEnd && length() != 0) {
			Editable et = getText();
			// A cursor at the end of the text, right after an image, gets a newline, so typing
			// starts on a new line.
			if (selStart == length()) {
				if (selStart > 0 && et.charAt(selStart - 1) == '\ufffc')
					et.insert(selStart, "\n");
			} else {
				// Neighbour lookups are clamped to the text bounds; at offset 0, last1 and last
				// both read the first character.
				char last1 = et.charAt(Math.max(selStart - 2, 0));
				char last = et.charAt(Math.max(selStart - 1, 0));
				char cur = et.charAt(selStart);
				char next = et.charAt(Math.min(selStart + 1, length() - 1));
				if (last == '\ufffc' && cur == '\ufffc') {
					et.insert(selStart, "\n\n");
					setSelection(selStart + 1);
				} else if (last == '\ufffc' && cur == '\n' && next == '\ufffc') {
					et.insert(selStart, "\n");
				} else if (last1 == '\ufffc' && last == '\n' && cur == '\ufffc') {
					et.insert(selStart, "\n");
					setSelection(selStart - 1);
				} else {
					// Otherwise text typed straight after an image is pushed to the next line, and
					// a cursor beside a separating newline is moved to the side of that newline
					// away from the image.
					if (last == '\ufffc' && cur != '\n')
						et.insert(selStart, "\n");
					if (cur == '\ufffc' && last == '\n')
						setSelection(selStart - 1);
					else if (cur == '\n' && last == '\ufffc')
						setSelection(selStart + 1);
				}
			}
		}
	}

	private void init(){
		this.setDrawingCacheEnabled(false);
	}

	
    @Override public boolean onTouchEvent(MotionEvent event) {    	
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                pressStartTime = System.currentTimeMillis();
                pressedX = event.getX();
                pressedY = event.getY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                long pressDuration = System.currentTimeMillis() - pressStartTime;
                // Only a tap, not a drag or a long press, asks the image span under the finger, if
                // there is one, to handle the click.
                if (pressDuration < MAX_CLICK_DURATION && distance(pressedX, pressedY, event.getX(), event.getY()) < MAX_CLICK_DISTANCE) {
                	
                	int offset = this.getOffsetForPosition(event.getX(), event.getY()); 
        	
                	ContainerImageSpan[] imageSpans = getText().getSpans(offset, offset, ContainerImageSpan.class);
                	if (imageSpans.length > 0)
                		imageSpans[0].performClickEvent(offset);
                }
                break;
            }
        }
        // The event always reaches EditText too, so taps still place the cursor and drags still
        // scroll or select.
        return super.onTouchEvent(event);
    }
	
    /**
     * Straight-line distance converted to dp, e.g. a 30px move at density 2.0 gives 15dp, which is
     * not under MAX_CLICK_DISTANCE.
     */
    private float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        float distanceInPx = (float)Math.sqrt(dx * dx + dy * dy);
        return pxToDp(distanceInPx);
    }

    private float pxToDp(float px) {
        return px / getResources().getDisplayMetrics().density;
    }
	
    
	/**
	 * Returns false when the span yields no bitmap or rejects the uri; only on success is a
	 * placeholder inserted.
	 */
	public boolean addImageFile(Uri uri) {

		try{
			ContainerImageSpan imageSpan = new ContainerImageSpan(this, uri);
	
			if(imageSpan.getBitmap() == null)
				return false;
			insertImageSpan(imageSpan);
	
			return true;
		}catch(InvalidParameterException e){
			Log.d(TAG, e.getMessage());
			
			return false;
		}
		
	}

	private synchronized void insertImageSpan(ContainerImageSpan imageSpan) {
		Editable editable = getText();
		int start = this.getSelectionStart();
		editable.insert(start, "\n\ufffc\n");
		int end = start + "\n\ufffc\n".length() - 1;

		setImageSpan(imageSpan, start + 1, end);
	}

	private void setImageSpan(final ContainerImageSpan span, int start, int end) {

		// SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge outside the image span.
		getText().setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// On the positive button the listener removes the span and its text and then recycles the
		// bitmap; the negative button does nothing.
		span.setOnClickEventListener(new ContainerImageSpan.OnClickEventListener() {
			@Override
			public void onClick(final ContainerImageSpan span, final int offset) {
				Popup.show(Popup.Catalog.PopupImageDelete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The bounds are read before removeSpan, because a detached span
								// reports -1 for its start and end.
								final int spanStart = getEditableText().getSpanStart(span);
								final int spanEnd = getEditableText().getSpanEnd(span);
								getEditableText().removeSpan(span);
								// Deletes the placeholder the span covered. Otherwise deletes one
								// character just before the tapped offset, or the first character
								// when the offset is 0.
								if (spanStart >= 0 && spanEnd > spanStart)
									getEditableText().delete(spanStart, spanEnd);
								else if (offset > 0)
									getEditableText().delete(offset - 1, offset);
								else
									getEditableText().delete(offset, offset + 1);
								// The text ends up as it was, but two more edits are made after
								// the removal.
								getEditableText().append(" ");
								int l = getEditableText().length();
								getEditableText().delete(l - 1, l);
								span.getBitmap().recycle();
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
								break;
						}
					}
				});
			}
		});
	}

	
	/**
	 * init Data from xml
	 * @param xmlStr
	 */
	public synchronized void setXML(String xmlStr){
		// Newlines are dropped before parsing; line breaks in the context travel as '[/br]'
		// markers, which is what getXML writes.
		xmlStr = xmlStr.replaceAll("\n", "");

		try{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xmlStr));
			int eventType = parser.getEventType();
			String tagName="";
			

			// Open tag names indexed by depth, so that after an end tag tagName goes back to the
			// parent and TEXT events know their enclosing element.
			List<String> myTagList = new ArrayList<String>();
			
			
			mContainerRanges.clear();
			mContainerDatas.clear();
			
			SpannableStringBuilder builder = new SpannableStringBuilder();

			// Each flag is set on its start tag and cleared on the matching end tag.
			boolean isDocument = false;
			boolean isContext = false;
			boolean isContainers = false;
			
			// Fields of the container being read, collected from its child elements and stored
			// when the container end tag arrives.
			String containerid = null;
			String tmptype = null;
			String tmpfilename = null;
			String tmpsource = null;
			String tmpfileuuid = null;
			String tmpmimetype = null;
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG || eventType == XmlPullParser.END_TAG) {
					boolean isStart = eventType == XmlPullParser.START_TAG;
					// getDepth is 1 for the root element, so depth 0 is the root's slot in
					// myTagList.
					int depth = parser.getDepth()-1;// should start 0

					tagName = parser.getName();
					
					if (tagName.equals("document"))
						isDocument = isStart;
					else if (tagName.equals("context"))
						isContext = isStart;
					else if (tagName.equals("containers"))
						isContainers = isStart;
					else if (isContainers && tagName.equals("container") && !isStart) {
						// A missing or non-numeric id throws here and the container is skipped,
						// but the temporaries below are still reset for the next one.
						try {
							int id = Integer.parseInt(containerid);
							ContainerImageData cid = new ContainerImageData();
							cid.id = containerid;
							cid.type = tmptype;
							cid.filename = tmpfilename;
							cid.source = tmpsource;
							cid.fileuuid = tmpfileuuid;
							cid.mimetype = tmpmimetype;
							mContainerDatas.put(id, cid);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						containerid = null;
						tmptype = null;
						tmpfilename = null;
						tmpsource = null;
						tmpfileuuid = null;
						tmpmimetype = null;
						
						
					}
					
					if(isStart){
						myTagList.add(depth, tagName);
					}else{
						// after an end tag the current tag is the parent again
						myTagList.remove(depth);
						--depth;
						if(depth > -1)
						   tagName = myTagList.get(depth);
						else
							tagName = null;
					}
				}
				
				
				// Text inside context becomes the editable text: a containerid becomes one
				// placeholder with its range recorded, and other text has '[/br]' turned back into
				// newlines.
				if (isDocument && eventType == XmlPullParser.TEXT) {
					if (isContext) {
						if (tagName.equals("containerid")) {
							try {
								int cid = Integer.parseInt(parser.getText().trim());
								// An image that would be the first character gets a leading
								// newline, e.g. a context that starts with containerid 3 records
								// the range [1, 2).
								if (builder.length() == 0)
									builder.append("\n");
								mContainerRanges.put(cid, new int[] { builder.length(), builder.length() + "\ufffc".length() });
								builder.append("\ufffc");
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else {
							builder.append(parser.getText().replaceAll("\\[\\/br\\]", "\n"));
						}
					} else if (isContainers) {
						// Text in container child elements is trimmed and kept until the container
						// end tag.
						if (tagName.equals("id")) {
							containerid = parser.getText().trim();
						} else if (tagName.equals("type")) {
							tmptype = parser.getText().trim();
						} else if (tagName.equals("filename")) {
							tmpfilename = parser.getText().trim();
						} else if (tagName.equals("source")) {
							tmpsource = parser.getText().trim();
						} else if (tagName.equals("fileuuid")) {
							tmpfileuuid = parser.getText().trim();
						} else if (tagName.equals("mimetype")) {
							tmpmimetype = parser.getText().trim();
						}
					}
				}
				eventType = parser.next();
			}
			Log.d("Content", builder.toString());
			// The text is set before loading because the recorded ranges index into this text, and
			// spans are attached to it as the images arrive.
			setText(builder);

			if (mContainerRanges.size() > 0)
				startImageLoad();
			

		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	private void startImageLoad(){
		// Only ids that appear both in the context and in containers are fetched, in the iteration
		// order of the HashMap key set.
		mImageDownloadKeySet = new ArrayList<Integer>(mContainerDatas.keySet());
		mImageDownloadKeySet.retainAll(mContainerRanges.keySet());
		mImageDownloadCurrentIndex = 0;
		mImageDownloadTotalCount= mImageDownloadKeySet.size();
		// nextImageLoad still runs when there is nothing to fetch, and then only updates and
		// dismisses any existing dialog.
		if (mImageDownloadTotalCount > 0) {
			if (mImageDownloadDialog != null)
				mImageDownloadDialog.dismiss();
			mImageDownloadDialog = new ProgressDialog(getContext());
			mImageDownloadDialog.setMessage("Image Loading");
			mImageDownloadDialog.setIndeterminate(false);
			mImageDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mImageDownloadDialog.setMax(mImageDownloadTotalCount);
			mImageDownloadDialog.setProgress(0);
			mImageDownloadDialog.show();
		}
		nextImageLoad();
	}
	
	/**
	 * Works through the queue one image at a time: each listener calls back here after attaching
	 * its span, so this queue has at most one request pending.
	 */
	private void nextImageLoad() {
		if (mImageDownloadDialog != null)
			mImageDownloadDialog.setProgress(mImageDownloadCurrentIndex);
		if(mImageDownloadCurrentIndex < mImageDownloadTotalCount){
			int id = mImageDownloadKeySet.get(mImageDownloadCurrentIndex);
			int[] range = mContainerRanges.get(id);
			ContainerImageData data = mContainerDatas.get(id);
			// The index is advanced first, because the listener's constructor calls nextImageLoad
			// again straight away.
			if (data.source == null || data.source.trim().isEmpty()) {
				mImageDownloadCurrentIndex++;
				// The listener reports a blank source as an error itself and moves on to the next image.
				new ContainerImageListener(id, data, range);
				return;
			}
			String url = data.source;
			// Sources without an http or https scheme are resolved against Global.IMAGE_URL
			// followed by Global.FILE_LINK.
			if(!(url.startsWith("http://") || url.startsWith("https://"))){
				url = Global.IMAGE_URL +Global.FILE_LINK +data.source;
			}
			
			// Static map URLs get the view model's key inserted as their first query parameter.
			if(url.contains("staticmap?"))
				url = url.replace("staticmap?", "staticmap?key="+mOZFMainViewModel.getGoogleStaticmapAPIKey()+"&");
			
			url = VolleyHelper.encodeIfNeed(url);

			ContainerImageListener onPostListener = new ContainerImageListener(id,data,range);
			ImageRequest req = new ImageRequest(url, onPostListener, NETWORK_IMAGE_WIDTH, 0,ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, onPostListener);
			VolleyHelper.getInstance(getContext()).getRequestQueue().add(req);
			// The index is advanced after queuing; Volley delivers the result later on the main
			// thread, so the new index is in place when the listener calls back.
			mImageDownloadCurrentIndex++;
		}else{
			if (mImageDownloadDialog != null)
				mImageDownloadDialog.dismiss();
		}
	}

	/**
	 * Handles one container: on success, or on failure with the noimage drawable, it attaches a
	 * span over the recorded range and then advances the queue.
	 */
	private class ContainerImageListener implements Response.Listener<Bitmap>, Response.ErrorListener {
		private final int mContainerID;
		private final ContainerImageData mContainerImageData;
		private final int[] mRange;

		public ContainerImageListener(int containerID, ContainerImageData data, int[] range) {
			// A negative id or a missing data or range is rejected; a blank source counts as an
			// error at once, and no request is made.
			if (containerID < 0 || data == null || range == null)
				throw new IllegalArgumentException();

			mContainerID = containerID;
			mContainerImageData = data;
			mRange = range;
			if (mContainerImageData.source == null || mContainerImageData.source.trim().isEmpty())
				this.onErrorResponse(null);

		}

		@Override
		public void onResponse(Bitmap bitmap) {
			// set drawable
			ContainerImageSpan imageSpan = new ContainerImageSpan(ImageEditText.this, mContainerImageData, bitmap);
			setImageSpan(imageSpan, mRange[0], mRange[1]);

			nextImageLoad();
			
		}

		@Override
		public void onErrorResponse(VolleyError volleyerror) {
			// set no image drawable when error
			ContainerImageSpan imageSpan = new ContainerImageSpan(ImageEditText.this, mContainerImageData, BitmapFactory.decodeResource(getResources(), R.drawable.noimage));
			setImageSpan(imageSpan, mRange[0], mRange[1]);

			nextImageLoad();
			
		}
	}

	
	public void appendMapData(ContainerImageData imgData){
		this.setSelection(getText().length());
		
		String url = imgData.source;
			
		if(url.contains("staticmap?"))
			url = url.replace("staticmap?", "staticmap?key="+mOZFMainViewModel.getGoogleStaticmapAPIKey()+"&");

		url = VolleyHelper.encodeIfNeed(url);

		Editable editable = getText();
		int start = this.getSelectionEnd();
		editable.insert(start, "\n\ufffc\n");
		int end = start + "\n\ufffc\n".length() - 1;

		this.getText().setSpan(imgData, start + 1, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		int[] range = new int[] {start + 1, end};
		
		ContainerImageListener onPostListener = new ContainerImageListener(0, imgData, range);
		ImageRequest req = new ImageRequest(url, onPostListener, NETWORK_IMAGE_WIDTH, 0,ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, onPostListener);
		VolleyHelper.getInstance(getContext()).getRequestQueue().add(req);
	}

	/**
	 * Writes the text back in the format that setXML reads: text between image spans with newlines
	 * as '[/br]', a containerid per span numbered from 0, then one container per span, then the
	 * fixed and passed-in header fields. Returns null if serializing fails.
	 */
	public synchronized String getXML(String imageUrl, String boardid, String contentsid, String parentid) {

		Editable editable = getText();
		String raw = editable.toString();			
		Log.i(TAG, "RAW=" + raw);
		final int len = editable.length();
		ContainerImageSpan[] spans = editable.getSpans(0, len, ContainerImageSpan.class);

		// Sorted so that container numbering follows the spans' positions in the text; the
		// comparator compares the start of the first span with the end of the second.
		Arrays.sort(spans, 0, spans.length, new Comparator<ContainerImageSpan>() {
			@Override
			public int compare(ContainerImageSpan span1, ContainerImageSpan span2) {
				int s1 = editable.getSpanStart(span1);
				int e2 = editable.getSpanEnd(span2);
				return s1 > e2 ? 1 : s1 == e2 ? 0 : -1;
			}
		});

		XmlSerializer xmlSerializer = Xml.newSerializer();
		String xmlStr = null;
		try {
			StringWriter writer = new StringWriter();
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag("", "document");
			xmlSerializer.startTag("", "specversion");
			xmlSerializer.text("TEXTSPEC03");
			xmlSerializer.endTag("", "specversion");
			xmlSerializer.startTag("", "context");

			int last = 0;
			int c = 0;
			for (ContainerImageSpan span : spans) {
				final int start = editable.getSpanStart(span);
				final int end = editable.getSpanEnd(span);
				Log.d(TAG, "getXML span=" + span + " last=" + last + " start=" + start + " end=" + end);

				try {
					xmlSerializer.text(raw.substring(last, start).replaceAll("\n", "[/br]"));
				} catch (StringIndexOutOfBoundsException ex) {
					Log.w(TAG, "Text Out of Bounds, span=" + span + " last=" + last + " start=" + start + " end=" + end);
				}
				xmlSerializer.startTag("", "containerid");
				xmlSerializer.text(Integer.toString(c++));
				xmlSerializer.endTag("", "containerid");
				last = end;
			}

			xmlSerializer.text(raw.substring(last).replaceAll("\n", "[/br]"));

			xmlSerializer.endTag("", "context");
			xmlSerializer.startTag("", "containers");

			// Index i equals the containerid written above for the same span, which is how setXML
			// pairs a placeholder with its container.
			for (int i=0;i<spans.length;i++) {
				ContainerImageSpan span = spans[i];
				
				xmlSerializer.startTag("", "container");

				ContainerImageData containerImage = span.getContainerImageData();

				xmlSerializer.startTag("", "id");
				xmlSerializer.text(Integer.toString(i));
				xmlSerializer.endTag("", "id");

				xmlSerializer.startTag("", "type");
				// Null metadata fields are written as empty strings.
				xmlSerializer.text(containerImage.type == null ? "":containerImage.type);
				xmlSerializer.endTag("", "type");

				xmlSerializer.startTag("", "filename");
				xmlSerializer.text(containerImage.filename == null ? "":containerImage.filename);
				xmlSerializer.endTag("", "filename");

				xmlSerializer.startTag("", "source");
				xmlSerializer.text(containerImage.source == null ? "":containerImage.source);
				xmlSerializer.endTag("", "source");
				
				xmlSerializer.startTag("", "fileuuid");
				xmlSerializer.text(containerImage.fileuuid == null ? "":containerImage.fileuuid);
				xmlSerializer.endTag("", "fileuuid");

				xmlSerializer.startTag("", "mimetype");
				xmlSerializer.text(containerImage.mimetype == null ? "":containerImage.mimetype);
				xmlSerializer.endTag("", "mimetype");

				xmlSerializer.endTag("", "container");
			}
			xmlSerializer.endTag("", "containers");

			xmlSerializer.startTag("", "serviceid");
			xmlSerializer.text("LNWMobile");
			xmlSerializer.endTag("", "serviceid");

			xmlSerializer.startTag("", "imageurl");
			xmlSerializer.text(imageUrl);
			xmlSerializer.endTag("", "imageurl");
			
			xmlSerializer.startTag("", "boardid");
			xmlSerializer.text(boardid);
			xmlSerializer.endTag("", "boardid");

			xmlSerializer.startTag("", "contentsid");
			xmlSerializer.text(contentsid);
			xmlSerializer.endTag("", "contentsid");
			
			xmlSerializer.startTag("", "parentid");
			xmlSerializer.text(parentid);
			xmlSerializer.endTag("", "parentid");

			xmlSerializer.endTag("", "document");
			xmlSerializer.endDocument();

			xmlStr = writer.toString();
			writer.close();

		} catch (Exception e) {
			Log.d(TAG, "failed write xml to file");
			e.printStackTrace();
		}

		Log.i(TAG, "XML=" + xmlStr);
		return xmlStr;
	}


	/**
	 * Returns the spans in getSpans order, unsorted, unlike getXML.
	 */
	public ContainerImageSpan[] getContinaerImageSpans(){
		return getText().getSpans(0, this.length(), ContainerImageSpan.class);
	}
	
	public boolean isMapData(){
		boolean isMap = false;
		Editable text = getText();
		ContainerImageSpan[] spans = text.getSpans(0, text.length(), ContainerImageSpan.class);
		for(int i=0;i<spans.length;i++){
			// True as soon as one span's container data has type "map"; spans without data are
			// skipped.
			if(spans[i].getContainerImageData() != null && "map".equals(spans[i].getContainerImageData().type)){
				isMap = true;
				break;
			}
				
		}
		
		return isMap;		
	}
	
	@Override
	public boolean moveCursorToVisibleOffset() {
		return false;
	}

}
