/*
 * Lists the SMS business kinds; each name prefixes a per-mobile storage key.
 */
package cube.sms.common;

/**
 * 业务类型
 */

public enum SMSBusinessName {
    PUBLIC, CONFERENCE, CODE_BUSINESS, INVITATION;
}
