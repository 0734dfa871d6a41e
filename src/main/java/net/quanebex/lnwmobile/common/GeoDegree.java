/*
 * Reads the GPS latitude and longitude tags from an EXIF header and turns them into signed decimal
 * degrees. The constructor does all the work: only when all four tags are present does it set
 * valid and fill both coordinates. Otherwise the getters and toString give nulls, and the E6
 * methods cannot unbox them.
 */
package net.quanebex.lnwmobile.common;

import android.media.ExifInterface;

public class GeoDegree {

    private Float latitude;
    private Float longitude;
    private boolean valid = false;

    public GeoDegree(ExifInterface exif) {
        String attrLATITUDE = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
        String attrLATITUDE_REF = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
        String attrLONGITUDE = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
        String attrLONGITUDE_REF = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

        if ((attrLATITUDE !=null)
                && (attrLATITUDE_REF !=null)
                && (attrLONGITUDE != null)
                && (attrLONGITUDE_REF !=null))
        {
            valid = true;
            // Any reference other than exactly "N" is taken as southern and negated; the longitude
            // below treats anything but "E" the same way.
            if(attrLATITUDE_REF.equals("N"))
            {
                latitude = convertToDegree(attrLATITUDE);
            }
            else
            {
                latitude = 0f - convertToDegree(attrLATITUDE);
            }

            if(attrLONGITUDE_REF.equals("E"))
            {
                longitude = convertToDegree(attrLONGITUDE);
            }
            else
            {
                longitude = 0f - convertToDegree(attrLONGITUDE);
            }
        }
    }

    /**
     * Expects three comma-separated rationals for degrees, minutes and seconds, e.g.
     * "40/1,26/1,4620/100" gives 40 + 26/60 + 46.2/3600 ≈ 40.44617; fewer parts, a part without a
     * slash or a non-numeric part make indexing or parsing throw.
     */
    private Float convertToDegree(String stringDMS){
        Float result;
        String[] DMS = stringDMS.split(",", 3);

        String[] stringD = DMS[0].split("/", 2);
        Double D0 = new Double(stringD[0]);
        Double D1 = new Double(stringD[1]);
        Double FloatD = D0/D1;

        String[] stringM = DMS[1].split("/", 2);
        Double M0 = new Double(stringM[0]);
        Double M1 = new Double(stringM[1]);
        Double FloatM = M0/M1;

        String[] stringS = DMS[2].split("/", 2);
        Double S0 = new Double(stringS[0]);
        Double S1 = new Double(stringS[1]);
        Double FloatS = S0/S1;

        result = new Float(FloatD + (FloatM/60) + (FloatS/3600));

        return result;
    };

    public boolean isValid() {
        return valid;
    }

    public String toString() {
        return latitude + ", " + longitude;
    }

    public Float getLatitude(){
        return latitude;
    }

    public Float getLongitude(){
        return longitude;
    }

    /**
     * Scales to millionths of a degree and truncates toward zero, e.g. about 40,446,170 for
     * 40.44617; unboxing a null latitude throws, so check isValid first.
     */
    public int getLatitudeE6(){
        return (int)(latitude * 1E6f);
    }

    public int getLongitudeE6(){
        return (int)(longitude * 1E6f);
    }

}
