/*
 * Supplies parsing rules for the single sender 106583096588 in the same shape as the multi-bank
 * class: a membership check, two MatchRules built from the shared card-tail and amount fragments,
 * and sender-specific amount and card regexes that fall back to DefaultRegexPatterns for any other
 * sender.
 */
package com.garrato.regex;

import java.util.ArrayList;

public class SingleBankSmsRules
{

    public static boolean isKnownSender(String aSender) {
        ArrayList bankNumbers = new ArrayList();
        bankNumbers.add("106583096588");
        return bankNumbers.contains(aSender);
    }



    /**
     * The rule keyed on 网银减少 or 大额减少 carries 0 and the one keyed on 续存 carries 1; any other sender
     * gets an empty list, and null throws at equals.
     */
    public static ArrayList buildRules(String xSender) {
        ArrayList matchRules = new ArrayList();
        if (xSender.equals("106583096588")) {
            matchRules.add(new MatchRule(String.format("您尾数为%s的账户(.*)(网银减少|大额减少)%s", "(.{1})?(\\d{3,5})", "(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?"), 0));

            matchRules.add(new MatchRule(String.format("您尾数为%s的账户(.*)(续存)%s", "(.{1})?(\\d{3,5})", "(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?"), 1));
        }
        return matchRules;
    }

    public static String getAmountRegex(String smsMessage) {
        String amountMatchRegex = DefaultRegexPatterns.amountRegex;
        if(smsMessage.equals("106583096588")){
            amountMatchRegex = "(网银减少|大额减少|存入人民币|续存)(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?";
        }
        return amountMatchRegex;
    }

    public static String getCardRegex(String smsMessage) {
        String cardMatchRegex = DefaultRegexPatterns.cardNumberRegex;
        if(smsMessage.equals("106583096588")){
            // Anchors on 您尾数为, the prefix both rules start with.
            cardMatchRegex = "(您尾数为)(.{1})?(\\d{3,5})";
        }
        return cardMatchRegex;
    }

}
