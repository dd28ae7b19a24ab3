/*
 * Numeric status codes for SMS send outcomes, with lookup from an int or a decimal string.
 * toString gives the number, so printing a code shows "502" rather than the constant name.
 */
package cube.sms.common;

public enum StateCode {
    SUCCESS(200),
    InvalidDayuStatus_Malformed(400),
    InvalidSignName_Malformed(401),
    InvalidTemplateCode_MalFormed(402),
    InvalidRecNum_Malformed(403),
    InvalidSendSms(404),
    InvalidParamString_MalFormed(405),
    InvalidParamStringTemplate_Malformed(406),
    InvalidDayu_Malformed(407),
    ServiceUnavailable(503),
    InternalError(500),
    MissingParameter(408),
    Forbidden(409),
    Redis_Connection_error(501),
    Forbid_Send_Again(502),
    Unknown(900);

    private int code;

    StateCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Linear search over all constants; an unmatched number such as 999 returns Unknown rather
     * than null.
     */
    public static StateCode parse(int code) {
        for (StateCode sc : values()) {
            if (sc.code == code) {
                return sc;
            }
        }

        return Unknown;
    }

    /**
     * parseInt runs inside the loop, so a non-numeric string throws NumberFormatException instead
     * of returning Unknown.
     */
    public static StateCode parse(String code) {
        for (StateCode sc : values()) {
            if (sc.code == Integer.parseInt(code)) {
                return sc;
            }
        }

        return Unknown;
    }

    @Override
    public String toString() {
        return String.valueOf(this.code);
    }
}
