/*
 * Holds one event's sequence number, title and URL, which are fixed at creation; init stores a
 * null title or URL as an empty string, so neither getter returns null.
 */
package net.quanebex.lnwmobile.ozframework.data;

public class OZFLNWEventData {

    private long eventSeq;
    private String eventTitle;
    private String eventURL;

    public static OZFLNWEventData createInstanceWithEventSeqandEventTitleandEventURL(long eventSeq, String eventTitle, String eventURL){
        OZFLNWEventData instance = new OZFLNWEventData();
        instance.init(eventSeq, eventTitle, eventURL);

        return instance;
    }


    private void init(long eventSeq, String eventTitle, String eventURL){
        this.eventSeq = eventSeq;
        if(eventTitle != null){
            this.eventTitle = eventTitle;
        }else{
            this.eventTitle = "";
        }

        if(eventURL != null) {
            this.eventURL = eventURL;
        }else{
            this.eventURL = "";
        }


    }

    @Override
    public String toString(){
        // Example: sequence 3, title "A" and URL "u" give {"eventSeq": "3", "eventTitle": "A",
        // "eventURL": u}, with the sequence in quotes and the URL without.
        return "{\"eventSeq\": \"" + eventSeq + "\", \"eventTitle\": \"" + eventTitle + "\", \"eventURL\": " + eventURL + "}";
    }

    public long getEventSeq(){
        return eventSeq;
    }

    public String getEventTitle(){
        return eventTitle;
    }

    public String getEventURL(){
        return eventURL;
    }

}
