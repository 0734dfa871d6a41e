/*
 * Maps each contents type to a two-digit string code, from "00" for Undefined to "99" for Event,
 * and looks types up by that code as an integer.
 */
package net.quanebex.lnwmobile.ozframework.constant;

public enum OZFContentsType {
    Undefined("00"),
    Notice("01"),
    SiteQnA("02"),
    FAQ("03"),
    Report("04"),
    CampCompass("05"),
    TravelInformation("06"),
    GeoLocations("07"),
    ImageGallery("08"),
    MyBookmark("09"),
    MySchedule("10"),
    QRRead("11"),
    Ticket("12"),
    Event("99");

    private String value;

    private OZFContentsType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Parses every code and compares the numbers, so 5 finds CampCompass through "05"; a value
     * with no code, such as 13, returns null.
     */
    public static OZFContentsType parseByInt(int value) {
        for (OZFContentsType contentsType : OZFContentsType.values()) {
            if (Integer.parseInt(contentsType.getValue()) == value) {
                return contentsType;
            }
        }
        return null;
    }
}
