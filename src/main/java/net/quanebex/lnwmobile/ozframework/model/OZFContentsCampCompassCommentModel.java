/*
 * Supplies the camp compass comment list and the comment write, modify, delete, read and
 * point-refresh operations, each as a fixed query ID plus a positional argument array, all tied to
 * the CampCompass contents type. No request is sent here: each method only returns a query ID, an
 * argument array or a row object. Only the Common list section has a query, and other sections
 * yield null. Result rows become OZFCommentData, and write arguments carry a point value, in line
 * with isExistsPoint returning true.
 */
package net.quanebex.lnwmobile.ozframework.model;

import android.util.Log;

import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.data.OZFCommentData;
import net.quanebex.lnwmobile.ozframework.data.OZFListData;

/**
 * 캠핑 나침반 댓글 모델
 */
public class OZFContentsCampCompassCommentModel extends OZFContentsCommentModel
{
    private static final String TAG = OZFContentsCampCompassCommentModel.class.getSimpleName();
    /**
     * Every comment row built here is tagged CampCompass; the bookmark model uses the same type to
     * pick its camp compass query.
     */
    private static final OZFContentsType mContentsType = OZFContentsType.CampCompass;

    /* 셍성자 */
    public static OZFContentsCampCompassCommentModel createInstance()
    {
        return new OZFContentsCampCompassCommentModel();
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsListModel#getQueryIDOfListSectionType(net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType)
     */
    @Override
    public String getQueryIDOfListSectionType(OZFListSectionType sectionType)
    {
        // Only the Common section maps to a list query; any other section, null included, logs a
        // warning and returns null, so callers must handle a null query ID.
        if (sectionType == OZFListSectionType.Common)
        {
            return "LNWMOBI0SCT052";
        }
        else
        {
            Log.w(TAG, "getQueryIDOfListSectionType Warning :: Unknown Section Type");
        }

        return null;
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsListModel#getArgumentsByQueryIDWithRowCountWithOffset(java.lang.String, int, int)
     */
    @Override
    public String[] getArgumentsByQueryIDWithRowCountWithOffset(String queryID, int rowCount, int offset)
    {
        // Positional list arguments: an empty slot, the parent content sequence from
        // getContentsSeq, page size and offset. Example: content 8, rowCount 10, offset 0 gives
        // {"", "8", "10", "0"}. The queryID parameter is ignored.
        return new String[] { "", Integer.toString(getContentsSeq()), Integer.toString(rowCount), Integer.toString(offset) };
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsListModel#createListDataByResultRowArray(java.lang.String[])
     */
    @Override
    public OZFListData createListDataByResultRowArray(String[] list)
    {
        // Each result row is turned into an OZFCommentData tagged with this model's contents type.
        return OZFCommentData.createInstanceWithContentsTypeResultRow(mContentsType, list);
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsCommentModel#isExistsPoint()
     */
    @Override
    public boolean isExistsPoint()
    {
        return true;
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsCommentModel#getArgumentsOfCommentWriteWithCommentData(net.quanebex.lnwmobile.ozframework.data.OZFCommentData)
     */
    @Override
    public String[] getArgumentsOfCommentWriteWithCommentData(OZFCommentData data)
    {
        // A null comment gives a null argument array instead of throwing on the getters below.
        if (data == null)
        {
            return null;
        }

        // Slots are an empty value, the parent content sequence, the comment text and the point;
        // content 8, text "ok", point 3 gives {"", "8", "ok", "3"}.
        return new String[] { "", Integer.toString(data.getContentSeq()), data.getContent(), Integer.toString(data.getPoint()) };
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsCommentModel#getArgumentsOfCommentModifyWithCommentData(net.quanebex.lnwmobile.ozframework.data.OZFCommentData)
     */
    @Override
    public String[] getArgumentsOfCommentModifyWithCommentData(OZFCommentData data)
    {
        if (data == null)
        {
            return null;
        }

        // Modify sends the text first, then the comment's own sequence from getSeq, then an empty
        // slot; the content sequence and the point are not included.
        return new String[] { data.getContent(), Integer.toString(data.getSeq()), "" };
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsCommentModel#getArgumentsOfCommentDeleteWithCommentSeq(int)
     */
    @Override
    public String[] getArgumentsOfCommentDeleteWithCommentSeq(int commentSeq)
    {
        // Sequences below 1 are rejected with null, so 0 and negatives never produce delete
        // arguments; 12 gives {"12", ""}.
        if (commentSeq < 1)
        {
            return null;
        }

        return new String[] { Integer.toString(commentSeq), "" };
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsCommentModel#getArgumentsOfCommentReadWithCommentSeq(int)
     */
    @Override
    public String[] getArgumentsOfCommentReadWithCommentSeq(int commentSeq)
    {
        if (commentSeq < 1)
        {
            return null;
        }

        // Read puts the empty slot first, the reverse of delete: sequence 12 gives {"", "12"}, and
        // values below 1 return null.
        return new String[] { "", Integer.toString(commentSeq) };
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsCommentModel#getArgumentsOfCommentPointRefreshWithContentSeq(int)
     */
    @Override
    public String[] getArgumentsOfCommentPointRefreshWithContentSeq(int contentSeq)
    {
        // Unlike delete and read there is no range check, so any content sequence, 0 or negative
        // included, is formatted as it is.
        return new String[] { Integer.toString(contentSeq) };
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsCommentModel#getQueryIDOfCommentWrite()
     */
    @Override
    public String getQueryIDOfCommentWrite()
    {
        // The five query IDs below are constants, one per comment operation, each matching by name
        // the argument builder above.
        return "LNWMOBI1ICT051";
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsCommentModel#getQueryIDOfCommentDelete()
     */
    @Override
    public String getQueryIDOfCommentDelete()
    {
        return "LNWMOBI1DCT050";
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsCommentModel#getQueryIDOfCommentModify()
     */
    @Override
    public String getQueryIDOfCommentModify()
    {
        return "LNWMOBI1UCT052";
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsCommentModel#getQueryIDOfCommentRead()
     */
    @Override
    public String getQueryIDOfCommentRead()
    {
        return "LNWMOBI0SCT053";
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsCommentModel#getQueryIDOfCommentPointRefresh()
     */
    @Override
    public String getQueryIDOfCommentPointRefresh()
    {
        return "LNWMOBI0UCT051";
    }
}
