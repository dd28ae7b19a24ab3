/*
 * A verification-code SMS under CODE_BUSINESS. Its template parameters are a JSON object holding
 * the code and its validity in minutes.
 */
package cube.sms.model;

import cube.sms.common.SMSBusinessName;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeSmsInfo extends SMSInfo {

    private String code;//验证码
    private String expire;//可以使用的分钟数

    //验证码短信数据
    public CodeSmsInfo(String code, int expire) {
        super(SMSBusinessName.CODE_BUSINESS);

        this.code = code;
        // The minutes are stored as text, so the JSON value is a string: 5 becomes "5", and
        // getExpire parses it back.
        this.expire = Integer.toString(expire);
    }

    public int getExpire() {
        return Integer.parseInt(this.expire);
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", this.code);
            jsonObject.put("min", this.expire);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    @Override
    public String toParamString() {
        // The parameter string is the same JSON as toString, for example
        // {"code":"1234","min":"5"}.
        return toString();
    }
}
