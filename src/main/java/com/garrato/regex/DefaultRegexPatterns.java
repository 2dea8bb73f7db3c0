/*
 * Holds the fallback card-number and amount regexes that the per-sender rule classes and
 * SmsParserRouter return when no sender-specific pattern applies.
 */
package com.garrato.regex;

public class DefaultRegexPatterns
{

    public static String cardNumberRegex = "(您的卡|尾号|尾号为|尾数为|账号|账户|贵卡|借记卡|信用卡|后四位=)(.{1})?(\\d{3,5})";
    public static String amountRegex = "(金额|发生额=|RMB|存现|取现|转入|存入|偿还|还款|消费|扣费|现取|现支|金额|转存|转支|人民币|美元|人民币元|发起|利息|本金|支出|收入|支出（.{2,15}）)(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?";
}
