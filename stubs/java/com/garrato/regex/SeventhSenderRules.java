/*
 * Stand-in for com.garrato.regex.SeventhSenderRules, a rule table of the bundled SMS-parsing library that
 * the first commit lacks. Its sender lists and rules are not among the sources, so it knows no sender:
 * isKnownSender is false, buildRules is empty, and the regex getters give the DefaultRegexPatterns ones.
 * Same static API as the library's other tables (SingleBankSmsRules); only the members SmsParserRouter calls.
 */
package com.garrato.regex;

import java.util.ArrayList;

public class SeventhSenderRules {

    public static boolean isKnownSender(String sender) {
        return false;
    }

    public static ArrayList buildRules(String sender) {
        return new ArrayList();
    }

    public static String getCardRegex(String sender) {
        return DefaultRegexPatterns.cardNumberRegex;
    }
}
