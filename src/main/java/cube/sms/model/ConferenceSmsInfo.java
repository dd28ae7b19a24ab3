/*
 * A conference-notice SMS under CONFERENCE. It holds the sender name, conference name, start time,
 * duration and conference number, all as strings. These are emitted as a JSON object that serves
 * as the template parameters. There are no setters, so fields are fixed at construction.
 */
package cube.sms.model;

import cube.sms.common.SMSBusinessName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会议短信发送
 */
public class ConferenceSmsInfo extends SMSInfo {

    private String fromName;
    private String conferenceName;
    private String startTime;
    private String duration;
    private String conferenceNo;

    /**
     * Leaves every field null, so the JSON built later is an empty object.
     */
    public ConferenceSmsInfo() {
        super(SMSBusinessName.CONFERENCE);
    }

    public ConferenceSmsInfo(String fromName, String conferenceName, String startTime, String duration, String conferenceNo) {
        super(SMSBusinessName.CONFERENCE);

        this.fromName = fromName;
        this.conferenceName = conferenceName;
        this.startTime = startTime;
        this.duration = duration;
        this.conferenceNo = conferenceNo;
    }

    public String getFromName() {
        return fromName;
    }

    public String getConferenceName() {
        return conferenceName;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getDuration() {
        return duration;
    }

    public String getConferenceNo() {
        return conferenceNo;
    }

    @Override
    public String toString() {
        // org.json's put drops a key whose value is null, so unset fields are left out rather than
        // written as null.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("from", fromName);
            jsonObject.put("conference", conferenceName);
            jsonObject.put("time", startTime);
            // The duration is emitted under "minute" and the start time under "time"; these keys,
            // not the field names, are what the template sees.
            jsonObject.put("minute", duration);
            jsonObject.put("conferenceNo", conferenceNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    @Override
    public String toParamString() {
        return toString();
    }
}
