/*
 * Supplies the query IDs and positional argument arrays for listing, writing, modifying, deleting
 * and reading comments on Report content, and builds comment rows from list results. Each method
 * maps its input, and for lists the model's content sequence, to strings; no network request is
 * made here. Point refresh is not supported, so isExistsPoint is false and its query ID is null.
 */
package net.quanebex.lnwmobile.ozframework.model;

import android.util.Log;

import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;
import net.quanebex.lnwmobile.ozframework.constant.OZFListSectionType;
import net.quanebex.lnwmobile.ozframework.data.OZFCommentData;
import net.quanebex.lnwmobile.ozframework.data.OZFListData;

public class OZFContentsReportCommentModel extends OZFContentsCommentModel
{
    private static final String TAG = OZFContentsReportCommentModel.class.getSimpleName();

    private static final OZFContentsType mContentsType = OZFContentsType.Report;


    public static OZFContentsReportCommentModel createInstance()
    {
        return new OZFContentsReportCommentModel();
    }

    /**
     * Only Common has a list query; any other section type logs a warning and yields null.
     */
    @Override
    public String getQueryIDOfListSectionType(OZFListSectionType sectionType)
    {
        if(sectionType == OZFListSectionType.Common) {
            return "LNWMOBI0SCT042";
        }
        Log.w(TAG, "getQueryIDOfListSectionType Warning :: Unknown Section Type");
        return null;
    }

    /**
     * queryID is not checked: the array is always an empty string, the parent content sequence,
     * row count and offset, so seq 9 with 20 rows from offset 0 gives {"", "9", "20", "0"}.
     */
    @Override
    public String[] getArgumentsByQueryIDWithRowCountWithOffset(String queryID, int rowCount, int offset)
    {
        return new String[]{""
                , Integer.toString(this.getContentsSeq())
                , Integer.toString(rowCount)
                , Integer.toString(offset)};
    }

    @Override
    public OZFListData createListDataByResultRowArray(String[] result) {
        return OZFCommentData.createInstanceWithContentsTypeResultRow(mContentsType, result);
    }

    /**
     * Null data yields null; otherwise the array holds an empty string, the content sequence, the
     * comment text and "0".
     */
    @Override
    public String[] getArgumentsOfCommentWriteWithCommentData(OZFCommentData data)
    {
        if(data == null)
        {
            return null;
        }

        return new String[] {""
                , Integer.toString(data.getContentSeq())
                , data.getContent()
                , "0"};
    }

    /**
     * The order differs from writing: text first, then the comment's own sequence, then an empty
     * string; null data yields null.
     */
    @Override
    public String[] getArgumentsOfCommentModifyWithCommentData(OZFCommentData data)
    {
        if(data == null)
        {
            return null;
        }

        return new String[] {data.getContent()
                , Integer.toString(data.getSeq())
                , ""};
    }

    /**
     * Sequences below 1 give null, so 0 or -3 never produce delete arguments, while 5 gives {"5",
     * ""}.
     */
    @Override
    public String[] getArgumentsOfCommentDeleteWithCommentSeq(int commentSeq)
    {
        if(commentSeq < 1)
        {
            return null;
        }

        return new String[] {Integer.toString(commentSeq), ""};
    }

    @Override
    public String getQueryIDOfCommentWrite() {
        return "LNWMOBI1ICT041";
    }

    @Override
    public String getQueryIDOfCommentModify() {
        return "LNWMOBI1UCT042";
    }

    @Override
    public String getQueryIDOfCommentDelete() {
        return "LNWMOBI1DCT040";
    }

    @Override
    public String getQueryIDOfCommentRead() {
        return "LNWMOBI0SCT044";
    }

    /**
     * Always empty, whatever commentSeq is.
     */
    @Override
    public String[] getArgumentsOfCommentReadWithCommentSeq(int commentSeq)
    {
        return new String[]{};
    }

    @Override
    public boolean isExistsPoint()
    {
        return false;
    }

    @Override
    public String getQueryIDOfCommentPointRefresh() {
        return null;
    }

    @Override
    public String[] getArgumentsOfCommentPointRefreshWithContentSeq(int contentSeq)
    {
        return new String[]{};
    }


}
