/*
 * A general SMS whose template variables come from a caller-supplied map. It also carries a
 * template code and sign name for the caller to pass into the send call, which takes them as
 * separate arguments. The business kind is set through the base class.
 */
package cube.sms.model;

import cube.sms.common.SMSBusinessName;

import java.util.Map;

import org.json.JSONObject;

public class SMSEntity extends SMSInfo {

    private SMSBusinessName smsBusinessName;

    private String tempCode;//模板ＩＤ
    private String signName;//签名

    private Map<String, Object> paramMap;//短信模板中的变量

    /**
     * Leaves the template code, sign name and map null until the setters fill them.
     */
    public SMSEntity(SMSBusinessName businessName) {
        super(businessName);
    }

    public SMSEntity(SMSBusinessName smsBusinessName, String tempCode, String signName, Map<String, Object> paramMap) {
        super(smsBusinessName);

        this.tempCode = tempCode;
        this.signName = signName;
        this.paramMap = paramMap;
    }

    public String getTempCode() {
        return tempCode;
    }

    public void setTempCode(String tempCode) {
        this.tempCode = tempCode;
    }

    public String getSignName() {
        return signName;
    }

    public void setSignName(String signName) {
        this.signName = signName;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    @Override
    public String toParamString() {
        // Each map entry becomes a JSON member, so {code=1234} serialises as {"code":"1234"} when
        // the value is a string.
        JSONObject jsonObject = new JSONObject(paramMap);

        return jsonObject.toString();
    }
}
