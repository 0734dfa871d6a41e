/*
 * Holds a user's profile, built either from just a nickname and profile image URL or from a
 * positional string row that fills every field.
 */
package net.quanebex.lnwmobile.ozframework.data;

public class OZFUserData{

	private boolean mIsClientOnly;

	private String mUserID;
	private String mNickname;
	private String mProfileImageURL;
	private String mUserCountryCode;

	private String mContentsLanguageCode;

	private String mEmail;

	private int mLast30daysSignInCount;
    private int mPoint;
	private int mSignInDaysCount;

    /**
     * Instances from this factory return null from getUserID, getEmail and the two code getters, 0
     * from the counts and point, and false from isClientOnly.
     */
    public static OZFUserData createInstanceWithNicknameProfileImageURL(String nickname, String profileImageURL){
        OZFUserData instance = new OZFUserData(nickname, profileImageURL);

        return instance;
    }

    private OZFUserData(String nickname, String profileImageURL){
        mNickname = nickname;
        mProfileImageURL = profileImageURL;
    }

	public static OZFUserData createInstanceWithResultRow(String[] resultRow){
		OZFUserData instance = new OZFUserData(resultRow);

		return instance;
	}

    private OZFUserData(String[] resultRow){
		// The row needs at least 18 columns; client-only is true only when column 17 is exactly
		// "1", and a null column 17 throws NullPointerException.
		mIsClientOnly = resultRow[17].equals("1");
		mProfileImageURL = resultRow[12];

		mUserID = resultRow[0];
		mNickname = resultRow[2];
		mEmail = resultRow[10];

		// Columns 14, 15 and 16 go through Integer.parseInt, so empty or non-numeric text in any
		// of them throws NumberFormatException and no instance is created.
		mPoint = Integer.parseInt(resultRow[16]);

		mUserCountryCode = resultRow[4];
		mContentsLanguageCode = resultRow[7];

		mSignInDaysCount = Integer.parseInt(resultRow[15]);
		mLast30daysSignInCount = Integer.parseInt(resultRow[14]);


	}

    public String getContentsLanguageCode(){
        return mContentsLanguageCode;
    }

    public String getEmail(){
        return mEmail;
    }

    public boolean isClientOnly(){
        return mIsClientOnly;
    }

    public int getLast30daysSignInCount(){
        return mLast30daysSignInCount;
    }

    public String getNickname(){
        return mNickname;
    }

    public int getPoint(){
        return mPoint;
    }

    public String getProfileImageURL(){
        return mProfileImageURL;
    }

    public int getSignInDaysCount(){
        return mSignInDaysCount;
    }


    public String getUserCountryCode(){
        return mUserCountryCode;
    }

    public String getUserID(){
        return mUserID;
    }
}
