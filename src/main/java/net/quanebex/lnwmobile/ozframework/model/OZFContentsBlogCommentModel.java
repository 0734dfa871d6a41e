/*
 * Supplies the blog comment list and the comment write, modify, delete, read and point-refresh
 * operations, each as a fixed query ID plus a positional argument array, all tied to the
 * TravelInformation contents type. No request is sent here: each method only returns a query ID,
 * an argument array or a row object. Only the Common list section has a query, and other sections
 * yield null. Result rows become OZFCommentData, and write arguments carry a point value, matching
 * isExistsPoint returning true.
 */
package net.quanebex.lnwmobile.ozframework.model;

import android.util.Log;

import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.data.OZFCommentData;
import net.quanebex.lnwmobile.ozframework.data.OZFListData;

/**
 * 블로그 댓글 모델
 */
public class OZFContentsBlogCommentModel extends OZFContentsCommentModel
{
    private static final String TAG = OZFContentsBlogCommentModel.class.getSimpleName();
    /**
     * Every comment row built here is tagged TravelInformation, the same contents type the blog
     * content model uses for its posts.
     */
    private static final OZFContentsType mContentsType = OZFContentsType.TravelInformation;

    /* 셍성자 */
    public static OZFContentsBlogCommentModel createInstance()
    {
        return new OZFContentsBlogCommentModel();
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsListModel#getQueryIDOfListSectionType(net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType)
     */
    @Override
    public String getQueryIDOfListSectionType(OZFListSectionType sectionType)
    {
        // Only the Common section maps to a list query; any other section, null included, logs a
        // warning and falls through to return null, so callers must handle a null query ID.
        if (sectionType == OZFListSectionType.Common)
        {
            return "LNWMOBI0SCT062";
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
        // List arguments are positional: an empty first slot, the parent content sequence from
        // getContentsSeq, then page size and offset. Example: content 42, rowCount 20, offset 40
        // gives {"", "42", "20", "40"}. The queryID parameter is not consulted.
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
        // A null comment yields a null argument array instead of throwing on the getters below.
        if (data == null)
        {
            return null;
        }

        // Slots are an empty value, the parent content sequence, the comment text and the point.
        // Example: content 42, text "nice", point 5 gives {"", "42", "nice", "5"}.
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

        // Modify uses a different order from write: the text first, then the comment's own
        // sequence from getSeq rather than the content sequence, then an empty slot; the point is
        // not sent.
        return new String[] { data.getContent(), Integer.toString(data.getSeq()), "" };
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsCommentModel#getArgumentsOfCommentDeleteWithCommentSeq(int)
     */
    @Override
    public String[] getArgumentsOfCommentDeleteWithCommentSeq(int commentSeq)
    {
        // Sequences below 1 are rejected with null, so 0 and negatives never produce delete
        // arguments; 7 gives {"7", ""}.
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

        // Read puts the empty slot first, unlike delete: sequence 7 gives {"", "7"}, and values
        // below 1 return null.
        return new String[] { "", Integer.toString(commentSeq) };
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsCommentModel#getArgumentsOfCommentPointRefreshWithContentSeq(int)
     */
    @Override
    public String[] getArgumentsOfCommentPointRefreshWithContentSeq(int contentSeq)
    {
        // There is no range check here, unlike delete and read, so 0 or a negative content
        // sequence is formatted as it is.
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
        return "LNWMOBI1ICT060";
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsCommentModel#getQueryIDOfCommentDelete()
     */
    @Override
    public String getQueryIDOfCommentDelete()
    {
        return "LNWMOBI1DCT060";
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsCommentModel#getQueryIDOfCommentModify()
     */
    @Override
    public String getQueryIDOfCommentModify()
    {
        return "LNWMOBI1UCT062";
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsCommentModel#getQueryIDOfCommentRead()
     */
    @Override
    public String getQueryIDOfCommentRead()
    {
        return "LNWMOBI0SCT064";
    }

    /*
    @see net.quanebex.lnwmobile.ozframework.model.OZFContentsCommentModel#getQueryIDOfCommentPointRefresh()
     */
    @Override
    public String getQueryIDOfCommentPointRefresh()
    {
        return "LNWMOBI0UCT061";
    }
}
