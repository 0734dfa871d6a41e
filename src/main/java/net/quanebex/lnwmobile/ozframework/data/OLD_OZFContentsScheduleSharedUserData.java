/*
 * Holds one shared user of a schedule: a nickname, a point value and a profile image URL, plus the
 * row number that OZFListData requires.
 */
package net.quanebex.lnwmobile.ozframework.data;

public class OLD_OZFContentsScheduleSharedUserData extends OZFListData {
    private String mNickname;
    private int mPoint;
    private String mProfileImageURL;

    private int mRowNumber;

    /**
     * Takes only the result row, unlike the similarly named factories in this package.
     */
    public static OLD_OZFContentsScheduleSharedUserData createInstanceWithContentsTypeResultRowArray(String[] resultRowArray) {
        OLD_OZFContentsScheduleSharedUserData reVal = new OLD_OZFContentsScheduleSharedUserData();
        reVal.init(resultRowArray);
        return reVal;
    }

    /**
     * Protected, so subclasses can extend the class while other callers go through the factory.
     */
    protected OLD_OZFContentsScheduleSharedUserData() {}

    @Override
    public int getRowNumber() {return mRowNumber;}

    public String getNickname() {return mNickname;}

    public int getPoint() {return mPoint;}

    public String getProfileImageURL() {return mProfileImageURL;}

    private void init(String[] resultRowArray) {}
}
