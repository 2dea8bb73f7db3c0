/*
 * Looks up regexes for bank account transfer SMS from two fixed senders. Each sender maps to its
 * own MatchRules: the first gets outgoing and incoming rules with a parsed date, and the second
 * gets only an incoming rule. getCardNumberPattern overrides the default regex only for the first
 * sender.
 */
package com.garrato.regex;

import java.util.ArrayList;

public class SmsSenderPatterns {
    public static boolean isKnownSender(String sender) {
        ArrayList<String> patterns = new ArrayList<>();
        patterns.add("95511");
        patterns.add("106575596120");
        return patterns.contains(sender);
    }


    // Rule type: 0 = money transferred out, 1 = money transferred in
    public static ArrayList<MatchRule> getPatterns(String sender) {
        ArrayList<MatchRule> patterns = new ArrayList<>();

        // A null sender throws here; senders outside the two get an empty list.
        if (sender.equals("95511")) {
            String accountNumberHummRegex = "(.{1})?(\\d{3,5})";
            String amountRegex = "(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?";
            // Accepts an ASCII or full-width colon and hyphens, with a four-digit year and one- or
            // two-digit month and day.
            String dateRegex = "(:|：)?(\\d{4})(-|－)(\\d{1,2})(-|－)(\\d{1,2})";
            // "尾号" is optional and either account character variant is accepted; the rule type
            // follows the comment above getPatterns.
            patterns.add(new MatchRule(String.format("您(尾号)?%s的(账|帐)户人民币%s款项于%s已转出", accountNumberHummRegex, amountRegex, dateRegex), 0));
            patterns.add(new MatchRule(String.format("您(尾号)?%s的(账|帐)户人民币%s款项于%s已转入", accountNumberHummRegex, amountRegex, dateRegex), 1));
        }else if (sender.equals("106575596120")) {
            String accountNumberHummRegex = "(.{1})?(\\d{3,5})";
            String amountRegex = "(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?";
            // No dateRegex is used here; 10 to 15 arbitrary characters stand in for the time, and
            // the bracketed suffix must appear literally at the end.
            patterns.add(new MatchRule(String.format("您尾号%s的账户人民币%s款项于(.{10,15})已转入。【平安银行】", accountNumberHummRegex, amountRegex), 1));
        }

        return patterns;
    }

    public static String getCardNumberPattern(String sender) {
        String cardNumberRegex = DefaultRegexPatterns.cardNumberRegex;
        // For "尾号为1234", the shorter "尾号" alternative matches first and the optional single
        // character absorbs "为".
        if (sender.equals("95511")) {
            cardNumberRegex = "(您的卡|尾号|尾号为|尾数为|账号|账户|贵卡|借记卡|信用卡|后四位=|您(尾号)?)(.{1})?(\\d{3,5})";
        }
        return cardNumberRegex;
    }
}
