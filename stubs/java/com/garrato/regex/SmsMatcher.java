/*
 * Stand-in for com.garrato.regex.SmsMatcher, a class of the bundled SMS-parsing library that the first
 * commit lacks. It matches with the library's rule tables as SmsParserRouter routes them (the
 * library's encrypted bank data is not decoded, so what only that data knows stays unknown):
 * - match(context, sender) gives the sender back when a table has rules for it, else null;
 * - match(context, body, sender, time) takes the first rule of the sender's table whose regex is found
 *   in the body and answers JSON: error_code 0, sms_type (the rule's flag), phone, card_number (the
 *   digits of the sender's card regex: its last group, after the optional one-character group when
 *   that is a digit), amount (sign, digits without commas, decimals, from
 *   the sender's amount regex, whose last eight groups are the amount) and sms_time; null when no rule
 *   matches. Only the members CCM_Regex calls.
 */
package com.garrato.regex;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsMatcher {

    public static String match(Context context, String sender) {
        return SmsParserRouter.parseMessages(sender).isEmpty() ? null : sender;
    }

    public static String match(Context context, String body, String sender, long time) {
        ArrayList rules = SmsParserRouter.parseMessages(sender);
        for (Object o : rules) {
            MatchRule rule = (MatchRule) o;
            if (!Pattern.compile(rule.regex).matcher(body).find()) {
                continue;
            }
            try {
                JSONObject json = new JSONObject();
                json.put("error_code", 0);
                json.put("sms_type", rule.type);
                json.put("phone", sender);
                Matcher card = Pattern.compile(SmsParserRouter.getMessageRegex(sender)).matcher(body);
                json.put("card_number", card.find() ? cardDigits(card) : "");
                Matcher amount = Pattern.compile(SmsParserRouter.getAmountRegex(sender)).matcher(body);
                if (amount.find()) {
                    int n = amount.groupCount();
                    json.put("amount", text(amount.group(n - 8)) + amount.group(n - 7).replace(",", "")
                            + text(amount.group(n - 2)));
                } else {
                    json.put("amount", "");
                }
                json.put("sms_time", time);
                return json.toString();
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /** The digits group, with the optional one-character group before it when that is a digit too. */
    private static String cardDigits(Matcher card) {
        int n = card.groupCount();
        String before = text(card.group(n - 1));
        return (before.matches("\\d") ? before : "") + card.group(n);
    }

    private static String text(String group) {
        return group == null ? "" : group;
    }
}
