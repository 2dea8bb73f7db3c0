/*
 * Looks up regexes for credit card SMS from two fixed sender numbers. isKnownSender tests a sender
 * against them, and getPatterns builds typed MatchRules only for them. The card number and amount
 * getters return a sender-specific regex for those numbers, or the DefaultRegexPatterns value for
 * any other sender. The same two numbers are repeated in every method, so each copy must be edited
 * together.
 */
package com.garrato.regex;

import java.util.ArrayList;

public class CreditCardSmsPatterns {
    public static boolean isKnownSender(String sender) {
        // A new list is built on every call; a null sender simply yields false.
        ArrayList<String> patterns = new ArrayList<>();
        patterns.add("1065796288");
        patterns.add("1065902196288");
        return patterns.contains(sender);
    }


    // Rule type: 0 = purchase, 1 = payment received
    public static ArrayList<MatchRule> getPatterns(String sender) {
        ArrayList<MatchRule> patterns = new ArrayList<>();

        // A null sender throws here, unlike in isKnownSender; unknown senders get an empty list.
        if (sender.equals("1065796288") || sender.equals("1065902196288")) {
            // An optional single character then 3 to 5 digits, so "x1234" captures "x" and "1234".
            String accountNumberHummRegex = "(.{1})?(\\d{3,5})";
            // The triple-group alternative is tried before the double one, so "1,234,567" is not
            // cut to "1,234"; "1,234.50元" matches the grouped form plus fraction.
            String amountRegex = "(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?";
            patterns.add(new MatchRule(String.format("您卡号末4位%s的信用卡于(.*)消费人民币%s", accountNumberHummRegex, amountRegex), 0));
            patterns.add(new MatchRule(String.format("您卡号末4位%s的信用卡于(.*)收到款项人民币%s", accountNumberHummRegex, amountRegex), 1));
        }
        return patterns;
    }

    public static String getCardNumberPattern(String sender) {
        String cardNumberRegex = DefaultRegexPatterns.cardNumberRegex;
        if (sender.equals("1065796288") || sender.equals("1065902196288")) {
            cardNumberRegex = "(卡号末4位)(.{1})?(\\d{3,5})";
        }
        return cardNumberRegex;
    }
    public static String getAmountPattern(String sender) {
        String amountRegex = DefaultRegexPatterns.amountRegex;
        if(sender.equals("1065796288") || sender.equals("1065902196288")){
            // The leading phrase group ties the amount to the two rule phrases, so other numbers
            // in the text are not taken.
            amountRegex="(消费人民币|收到款项人民币)(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?";
        }
        return amountRegex;
    }
}
