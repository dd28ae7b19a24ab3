package cube.sms.model;

/**
 * 短信服务类型
 */

public enum SMSServiceName {
    /**
     * SMSUtils sends only through the AliYun SDK.
     */
    AliYun, QCloud;//腾讯云
}
