/*
 * Carries three flags, refresh, write and reply, which the factory sets once through init and the
 * is-getters only read.
 */
package net.quanebex.lnwmobile.ozframework.data;

public class OZFMenuTitleData {

    public static OZFMenuTitleData createInstanceWithIsRefreshIsWriteIsReply(boolean isRefresh, boolean isWrite, boolean isReply) {
        OZFMenuTitleData instance = new OZFMenuTitleData();
        instance.init(isRefresh, isWrite, isReply);

        return instance;
    }

    private boolean mRefresh;
    private boolean mWrite;
    private boolean mReply;

    public boolean isRefresh() {
        return mRefresh;
    }

    public boolean isWrite() {
        return mWrite;
    }

    public boolean isReply() {
        return mReply;
    }

    /**
     * Subclasses can call this constructor, but init and the fields are private, so an instance
     * built this way keeps all three flags false.
     */
    protected OZFMenuTitleData() {

    }

    private void init(boolean isRefresh, boolean isWrite, boolean isReply) {
        this.mRefresh = isRefresh;
        this.mWrite = isWrite;
        this.mReply = isReply;
    }
}
