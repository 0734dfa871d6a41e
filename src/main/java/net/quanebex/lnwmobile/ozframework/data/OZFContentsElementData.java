/*
 * A serializable key that identifies content by contents type and writer ID. Its equals and
 * hashCode compare values, so instances can serve as keys in sets and maps.
 */
package net.quanebex.lnwmobile.ozframework.data;

import java.io.Serializable;

import net.quanebex.lnwmobile.ozframework.constant.OZFContentsType;

public class OZFContentsElementData implements Serializable {
    public OZFContentsType mContentsType;
    public String mWriterID;

    @Override
    public boolean equals(Object o) {
        if(this == o) { return true; }
        if(o instanceof OZFContentsElementData) {
            OZFContentsElementData data = (OZFContentsElementData)o;
            // The factory turns a null writer ID into an empty string, so a null ID and "" compare
            // equal.
            if(!this.mContentsType.equals(data.mContentsType)) { return false; }
            if(!this.mWriterID.equals(data.mWriterID)) { return false; }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = (mContentsType == null) ? 0 : mContentsType.hashCode();
        return 31 * result + ((mWriterID == null) ? 0 : mWriterID.hashCode());
    }

    @Override
    public String toString() {
        return "OZFContentsElementData{" +
                "contentsType=" + mContentsType +
                ",writerID=" + mWriterID +
                "}";
    }

    public static OZFContentsElementData createInstanceWithContentsTypeAndWriterID(OZFContentsType contentsType, String writerID) {
        return new OZFContentsElementData(contentsType, writerID);
    }

    private OZFContentsElementData(OZFContentsType contentsType, String writerID) {
        mContentsType = contentsType;
        mWriterID = (writerID == null) ? "" : writerID;
    }
}
