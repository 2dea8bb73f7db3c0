/*
 * Stand-in for com.garrato.regex.NinthSenderRules, a rule table of the bundled SMS-parsing library that
 * the first commit lacks. Its sender lists and rules are not among the sources, so it knows no sender:
 * isKnownSender is false, buildRules is empty.
 * Same static API as the library's other tables (SingleBankSmsRules); only the members SmsParserRouter calls.
 */
package com.garrato.regex;

import java.util.ArrayList;

public class NinthSenderRules {

    public static boolean isKnownSender(String sender) {
        return false;
    }

    public static ArrayList buildRules(String sender) {
        return new ArrayList();
    }
}
