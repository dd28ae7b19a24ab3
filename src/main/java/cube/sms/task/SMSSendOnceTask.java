/*
 * Runnable that calls SMSUtils.sendAliYun once per mobile number, reusing the same template code,
 * parameter string and sign name for every number.
 */
package cube.sms.task;

import cube.sms.common.SMSUtils;

import java.util.List;

public class SMSSendOnceTask implements Runnable {

    private List<String> mobiles;
    private String params;

    private String smsTempCode;

    private String signName;

    public SMSSendOnceTask(String smsTempCode, String params, List<String> mobiles, String signName) {
        this.mobiles = mobiles;
        this.smsTempCode = smsTempCode;
        this.signName = signName;
        this.params = params;
    }

    @Override
    public void run() {
        // A null list is skipped without error. With three numbers, sendAliYun runs three times.
        if (null != mobiles) {
            for (String mobile : this.mobiles) {
                SMSUtils.sendAliYun(this.smsTempCode, this.params, mobile, this.signName);
            }
        }
    }
}
