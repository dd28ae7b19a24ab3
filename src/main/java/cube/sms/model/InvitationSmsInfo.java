/*
 * An invitation SMS carrying the inviter's name and two URL parts. These are emitted as a JSON
 * object that serves as the template parameters. Fields can be set at construction or later
 * through setters.
 */
package cube.sms.model;

import cube.sms.common.SMSBusinessName;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitationSmsInfo extends SMSInfo {

    private String inviterName; // 即邀请人的名字

    private String urlFix;
    private String downloadUrlFix;

    /**
     * Takes any business kind and leaves all fields null until the setters fill them. The
     * three-argument constructor instead fixes INVITATION.
     */
    public InvitationSmsInfo(SMSBusinessName businessName) {
        super(businessName);
    }

    public InvitationSmsInfo(String inviterName, String urlFix, String downloadUrlFix) {
        super(SMSBusinessName.INVITATION);

        this.inviterName = inviterName;
        this.urlFix = urlFix;
        this.downloadUrlFix = downloadUrlFix;
    }

    public String getInviterName() {
        return inviterName;
    }

    public void setInviterName(String inviterName) {
        this.inviterName = inviterName;
    }

    public String getUrlFix() {
        return urlFix;
    }

    public void setUrlFix(String urlFix) {
        this.urlFix = urlFix;
    }

    public String getDownloadUrlFix() {
        return downloadUrlFix;
    }

    public void setDownloadUrlFix(String downloadUrlFix) {
        this.downloadUrlFix = downloadUrlFix;
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            // urlFix goes out under "msg" and downloadUrlFix under "download". Because org.json's
            // put drops null values, any field still unset is absent from the JSON.
            jsonObject.put("name", inviterName);
            jsonObject.put("msg", urlFix);
            jsonObject.put("download", downloadUrlFix);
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
