package net.quanebex.lnwmobile.ozframework.data;

public abstract class OZFListData{

	/**
	 * @return 대부분 Object의 'Primary Key'가 될 것
	 */
	public String getIdentifier(){
		// Returns null unless a subclass overrides it.
		return null;
	}

	/**
	 * 전체 리스트에서 해당 데이터의 순번
	 * @return 대부분 '전체 리스트에서 순번'이 될 것
	 */
	public abstract int getRowNumber();
}
