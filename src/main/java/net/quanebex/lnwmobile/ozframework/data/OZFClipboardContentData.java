/*
 * Builds clipboard entries that pair a display name with a shareable web URL for a piece of
 * content. A static table maps each supported contents type to a URL template that holds a [seq]
 * placeholder. The constructors look up the template and put the content's sequence number in
 * place of the placeholder. Callers use the static factories and then read the result through the
 * OZFClipboardData getters.
 */
package net.quanebex.lnwmobile.ozframework.data;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;

public class OZFClipboardContentData extends OZFClipboardData {

    private static final String TAG = OZFClipboardContentData.class.getCanonicalName();
    /**
     * Types absent from this table, such as Event or GeoLocations, get a null URL from both
     * template-based constructors.
     */
    private static final Map<OZFContentsType, String> CONTENTS_TYPE_URL = new HashMap<OZFContentsType, String>();
    private static final int TYPE_ID = 1;
    static {
        CONTENTS_TYPE_URL.put(OZFContentsType.Notice, Global.WWW_URL+"ccenter/notice/noticeview/[seq]");
        CONTENTS_TYPE_URL.put(OZFContentsType.SiteQnA, Global.WWW_URL+"ccenter/qna/qnaview/[seq]");
        CONTENTS_TYPE_URL.put(OZFContentsType.FAQ, Global.WWW_URL+"ccenter/faq/faqview/[seq]");
        CONTENTS_TYPE_URL.put(OZFContentsType.Report, Global.WWW_URL+"ccenter/report/reportview/[seq]");
        // TravelInformation is the one entry built on BLOG_URL; the rest use WWW_URL.
        CONTENTS_TYPE_URL.put(OZFContentsType.TravelInformation, Global.BLOG_URL+"community/info/info_view/[seq]");
        CONTENTS_TYPE_URL.put(OZFContentsType.CampCompass, Global.WWW_URL+"community/review/review_view/[seq]");
    }

    private String mName;
    private String mURL;

    public static OZFClipboardContentData createInstanceByContentData(OZFContentsContentData contentData) {
        return new OZFClipboardContentData(contentData);
    }

    public static OZFClipboardContentData createInstanceByURL(String fullURL) {
        return new OZFClipboardContentData(fullURL);
    }

    public static OZFClipboardContentData createInstanceByContentsTypeContentSeq(OZFContentsType contentsType, int contentSeq) {
        return new OZFClipboardContentData(contentsType, contentSeq);
    }

    /**
     * A null argument only logs a warning and leaves both the name and the URL null.
     */
    private OZFClipboardContentData(OZFContentsContentData contentData) {
        if(contentData == null) {
            Log.w(TAG, "data is NULL");
        } else {
            this.mName = contentData.getSubject();
            String contentURL;
            contentURL = CONTENTS_TYPE_URL.get(contentData.getContentsType());
            if(contentURL != null) {
                // replaceAll reads its pattern as a regex, hence the escaped brackets; a Notice
                // with seq 42 becomes WWW_URL plus ccenter/notice/noticeview/42.
                contentURL = contentURL.replaceAll("\\[seq\\]", Integer.toString(contentData.getSeq()));
            }
            this.mURL = contentURL;
        }
    }

    private OZFClipboardContentData(String fullURL) {

    }

    /**
     * Unlike the content-data constructor, this one sets a fixed display name rather than a
     * subject.
     */
    private OZFClipboardContentData(OZFContentsType contentsType, int contentSeq) {
        String contentURL;
        contentURL = CONTENTS_TYPE_URL.get(contentsType);
        if(contentURL != null) {
            contentURL = contentURL.replaceAll("\\[seq\\]", Integer.toString(contentSeq));
        }
        this.mName = "LookAndWalk Link";
        this.mURL = contentURL;
    }

    @Override
    public String getName() { return mName; }

    @Override
    public String getURL() { return mURL; }

    @Override
    public int getTypeID() {
        return TYPE_ID;
    }
}
