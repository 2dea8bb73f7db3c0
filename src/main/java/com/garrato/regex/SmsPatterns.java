/*
 * Maps an SMS sender number to regular expressions that pull amounts, card digits and whole
 * transaction messages out of that sender's texts. getPattern and getCardPattern pick one pattern
 * by exact string match on the sender and fall back to DefaultRegexPatterns for any other sender.
 * isKnownSender tests membership in a fixed sender list. buildRules returns MatchRule objects,
 * each a whole-message regex assembled with String.format from shared card, date and amount
 * sub-patterns plus an integer code. All methods are static and keep no state, and a null sender
 * makes getPattern, getCardPattern and buildRules throw NullPointerException because each starts
 * with str.equals.
 */
package com.garrato.regex;

import java.util.ArrayList;

public class SmsPatterns {

    // Amount regex used for the given sender number
    public static String getPattern(String str) {
        String regEx;
        // Each literal branch shares the same amount tail, so group 5 is the integer part, group
        // 10 the dot and fraction, and group 4 the minus sign. For example, '工资:1,234.56元' gives
        // group 5 '1,234' and group 10 '.56'.
        if (str.equals("1065920595599")) {
            // The integer alternatives are tried in order: grouped millions, grouped thousands, an
            // ungrouped number with no leading zero, then a lone 0. '12345' fails both comma forms
            // and matches [1-9]\d*.
            regEx = "(工资)(为|:|：)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?";
        } else if (str.equals("106575595599")) {
            regEx = "(认购|申购|理财派息|理财返本)(为|:|：)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?";
        } else if (str.equals("106573095599") || str.equals("1065595599")) {
            // The first alternative is a literal closing parenthesis, so an amount directly after
            // ')' also counts as keyworded.
            regEx = "(\\)|金额|存现|转入|偿还|还款|消费|现取|现支|金额|转存|转支|收入|支出|转账|利息|易充值)(为|:|：)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?";
        } else if (str.equals("195599") || str.equals("1065730195599") || str.equals("10659695599")) {
            // In place of a keyword, group 1 takes 2 to 12 arbitrary characters after 分. That is
            // the same character that ends the optional hour-minute part of the date sub-pattern
            // in buildRules.
            regEx = "分(.{2,12})(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?";
        } else if (str.equals("106363095599")) {
            regEx = "分(.{2,12})(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?";
        } else if (str.equals("1065755895599") || str.equals("1065902095599")) {
            regEx = "(转帐金额|短信费金额)(为|:|：)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?";
        } else {
            // Any sender without a branch lands here, including known senders such as 95599.
            regEx = DefaultRegexPatterns.amountRegex;
        }
        return regEx;
    }

    // Card number regex used for the given sender number
    public static String getCardPattern(String str) {
        String regEx;
        // The 3 to 5 digits are group 4. After 账户, exactly seven characters (group 2) are skipped
        // before the optional single character and the digits.
        if (str.equals("106573095599")) {
            regEx = "(账户(.{7})|账号|您的卡)(.{1})?(\\d{3,5})";
        } else if (str.equals("1065920595599")) {
            // Here the digits are group 3, not 4, so the index of the digit group depends on the
            // sender.
            regEx = "(的卡)(.{1})?(\\d{3,5})";
        } else {
            regEx = DefaultRegexPatterns.cardNumberRegex;
        }
        return regEx;
    }

    /**
     * Builds a new 17-entry list on every call and checks membership with equals, so null yields
     * false. Being listed does not guarantee rules: 1065965095599 is listed but gets an empty list
     * from buildRules.
     */
    public static boolean isKnownSender(String str) {
        ArrayList arrayList = new ArrayList();
        arrayList.add("95599");
        arrayList.add("106573095599");
        arrayList.add("1069095599");
        arrayList.add("69012");
        arrayList.add("195599");
        arrayList.add("10659295599");
        arrayList.add("1065730295599");
        arrayList.add("106363095599");
        arrayList.add("1065730195599");
        arrayList.add("10659695599");
        arrayList.add("1065965095599");
        arrayList.add("106559695599");
        arrayList.add("1065595599");
        arrayList.add("106575595599");
        arrayList.add("1065920595599");
        arrayList.add("1065755895599");
        arrayList.add("1065902095599");
        return arrayList.contains(str);
    }

    // Full-message rules for the given sender number; empty for senders without rules
    public static ArrayList buildRules(String str) {
        ArrayList arrayList = new ArrayList();
        // This amount tail has no keyword: an optional 为 or ASCII colon (not the full-width one),
        // an optional dot and minus, then the same integer and fraction forms as getPattern. Each
        // inserted copy adds 11 capture groups.
        String AMOUNT_REGEX = "(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?";

        // Each rule fills its %s slots by position. The card slot takes an optional character then
        // 3 to 5 digits. The date slot takes an optional colon, a month with 月, a day with 日 and
        // an optional 时/分 time. Amount slots take AMOUNT_REGEX. The second MatchRule argument is
        // always one of -2, -1, 0 or 1.
        if (str.equals("95599")) {
            arrayList.add(new MatchRule(String.format("尾号%s的账户于%s完成(.{1,8})交易，金额%s，余额%s", new Object[]{"(.{1})?(\\d{3,5})", "(:|：)?(\\d{1,2})月(\\d{1,2})日((\\d{1,2})时(\\d{1,2})分)?", AMOUNT_REGEX, AMOUNT_REGEX}), -2));
            arrayList.add(new MatchRule(String.format("尾号%s的农行账户于%s完成(.{1,8})交易，金额为%s", new Object[]{"(.{1})?(\\d{3,5})", "(:|：)?(\\d{1,2})月(\\d{1,2})日((\\d{1,2})时(\\d{1,2})分)?", AMOUNT_REGEX}), -1));
            arrayList.add(new MatchRule(String.format("贵公司的农行账户（尾号为%s）于%s完成(.{1,12})交易，金额为%s，余额为%s", new Object[]{"(.{1})?(\\d{3,5})", "(:|：)?(\\d{1,2})月(\\d{1,2})日((\\d{1,2})时(\\d{1,2})分)?", AMOUNT_REGEX, AMOUNT_REGEX}), -1));
        } else if (str.equals("106573095599")) {
            arrayList.add(new MatchRule(String.format("您的账户(.{6,12})于(.{10,30})%s元,余额%s元【四川农行】", new Object[]{AMOUNT_REGEX, AMOUNT_REGEX}), -1));
            arrayList.add(new MatchRule(String.format("您的账号%s在(.{8,15})转入%s,当前余额%s", new Object[]{"(.{1})?(\\d{3,5})", AMOUNT_REGEX, AMOUNT_REGEX}), 1));
            arrayList.add(new MatchRule(String.format("您的卡%s在%s还利息：%s,交易后余额为%s", new Object[]{"(.{1})?(\\d{3,5})", "(:|：)?(\\d{1,2})月(\\d{1,2})日((\\d{1,2})时(\\d{1,2})分)?", AMOUNT_REGEX, AMOUNT_REGEX}), 0));
            arrayList.add(new MatchRule(String.format("您的卡%s在%s网银转账：%s,交易后余额为%s", new Object[]{"(.{1})?(\\d{3,5})", "(:|：)?(\\d{1,2})月(\\d{1,2})日((\\d{1,2})时(\\d{1,2})分)?", AMOUNT_REGEX, AMOUNT_REGEX}), 1));
            arrayList.add(new MatchRule(String.format("您的卡%s在%s易充值：-%s,交易后余额为%s", new Object[]{"(.{1})?(\\d{3,5})", "(:|：)?(\\d{1,2})月(\\d{1,2})日((\\d{1,2})时(\\d{1,2})分)?", AMOUNT_REGEX, AMOUNT_REGEX}), 0));
        } else if (str.equals("1069095599") || str.equals("69012")) {
            arrayList.add(new MatchRule(String.format("您的卡%s在%s(.{2,8})：%s,交易后余额为%s", new Object[]{"(.{1})?(\\d{3,5})", "(:|：)?(\\d{1,2})月(\\d{1,2})日((\\d{1,2})时(\\d{1,2})分)?", AMOUNT_REGEX, AMOUNT_REGEX}), -1));
            arrayList.add(new MatchRule(String.format("您的贷记卡（尾号%s）于(.{5,20})%s元", new Object[]{"(.{1})?(\\d{3,5})", AMOUNT_REGEX}), -1));
            arrayList.add(new MatchRule(String.format("您尾号%s的账户于(.{10,30})，金额%s，余额%s", new Object[]{"(.{1})?(\\d{3,5})", AMOUNT_REGEX, AMOUNT_REGEX}), -1));
        } else if (str.equals("195599") || str.equals("1065730195599") || str.equals("10659695599")) {
            arrayList.add(new MatchRule(String.format("您的账户（尾号%s）于(.{10,30})%s元，余额%s元", new Object[]{"(.{1})?(\\d{3,5})", AMOUNT_REGEX, AMOUNT_REGEX}), -2));
            // (-+) requires at least one hyphen between the free text and the amount.
            arrayList.add(new MatchRule(String.format("您的账户（尾号%s）于(.{10,30})(-+)%s元", new Object[]{"(.{1})?(\\d{3,5})", AMOUNT_REGEX}), 0));
        } else if (str.equals("10659295599") || str.equals("1065730295599")) {
            // \s{1,} needs at least one whitespace character between the colon-labelled fields.
            arrayList.add(new MatchRule(String.format("账号:%s\\s{1,}金额:%s\\s{1,}余额:%s", new Object[]{"(.{1})?(\\d{3,5})", AMOUNT_REGEX, AMOUNT_REGEX}), -2));
            arrayList.add(new MatchRule(String.format("您的卡\\(尾号%s\\)(.{1,10})人民币%s", new Object[]{"(.{1})?(\\d{3,5})", AMOUNT_REGEX}), -2));
        } else if (str.equals("106363095599")) {
            // This rule names fixed labels inside the parentheses, while the next accepts any 1 to
            // 6 characters there. A message carrying one of these labels therefore matches both,
            // and only list order puts this rule first.
            arrayList.add(new MatchRule(String.format("尾号%s的银行卡/账户(.{5,20})\\((结息|退年费|网币|现存|转存|网银转账|点卡费用)\\)%s", new Object[]{"(.{1})?(\\d{3,5})", AMOUNT_REGEX}), 1));
            arrayList.add(new MatchRule(String.format("尾号%s的银行卡/账户(.{5,20})\\((.{1,6})\\)%s", new Object[]{"(.{1})?(\\d{3,5})", AMOUNT_REGEX}), 0));
        } else if (str.equals("106559695599")) {
            arrayList.add(new MatchRule(String.format("您的农行通宝卡\\(尾号%s\\)于(.{5,15})在(.{5,15})%s", new Object[]{"(.{1})?(\\d{3,5})", AMOUNT_REGEX}), -2));
        } else if (str.equals("1065595599")) {
            arrayList.add(new MatchRule(String.format("%s在%s转支：%s(.*)余额%s", new Object[]{"(.{1})?(\\d{3,5})", "(:|：)?(\\d{1,2})月(\\d{1,2})日((\\d{1,2})时(\\d{1,2})分)?", AMOUNT_REGEX, AMOUNT_REGEX}), 0));
            arrayList.add(new MatchRule(String.format("%s在%s转存：%s(.*)余额%s", new Object[]{"(.{1})?(\\d{3,5})", "(:|：)?(\\d{1,2})月(\\d{1,2})日((\\d{1,2})时(\\d{1,2})分)?", AMOUNT_REGEX, AMOUNT_REGEX}), 1));
            arrayList.add(new MatchRule(String.format("%s在%s(.*)支出：%s(.*)余额%s", new Object[]{"(.{1})?(\\d{3,5})", "(:|：)?(\\d{1,2})月(\\d{1,2})日((\\d{1,2})时(\\d{1,2})分)?", AMOUNT_REGEX, AMOUNT_REGEX}), 0));
            arrayList.add(new MatchRule(String.format("%s在%s(.*)收入：%s(.*)余额%s", new Object[]{"(.{1})?(\\d{3,5})", "(:|：)?(\\d{1,2})月(\\d{1,2})日((\\d{1,2})时(\\d{1,2})分)?", AMOUNT_REGEX, AMOUNT_REGEX}), 1));
            // This rule demands a literal '-' after the colon. The next rule still accepts such a
            // message through the amount's own optional minus, so both match a negative transfer
            // and list order separates them.
            arrayList.add(new MatchRule(String.format("%s在%s(.*)转账：-%s(.*)余额%s", new Object[]{"(.{1})?(\\d{3,5})", "(:|：)?(\\d{1,2})月(\\d{1,2})日((\\d{1,2})时(\\d{1,2})分)?", AMOUNT_REGEX, AMOUNT_REGEX}), 0));
            arrayList.add(new MatchRule(String.format("%s在%s(.*)转账：%s(.*)余额%s", new Object[]{"(.{1})?(\\d{3,5})", "(:|：)?(\\d{1,2})月(\\d{1,2})日((\\d{1,2})时(\\d{1,2})分)?", AMOUNT_REGEX, AMOUNT_REGEX}), 1));
        } else if (str.equals("106575595599")) {
            // (认购|申购) and (派息|返本) add their own capture groups ahead of the first amount, shifting
            // its group indexes relative to rules without them.
            arrayList.add(new MatchRule(String.format("%s在(.*)(认购|申购)%s(.*)余额%s", new Object[]{"(.{1})?(\\d{3,5})", AMOUNT_REGEX, AMOUNT_REGEX}), 0));
            arrayList.add(new MatchRule(String.format("%s在(.*)理财(派息|返本)%s(.*)余额%s", new Object[]{"(.{1})?(\\d{3,5})", AMOUNT_REGEX, AMOUNT_REGEX}), 1));
        } else if (str.equals("1065920595599")) {
            arrayList.add(new MatchRule(String.format("%s在%s工资：%s(.*)余额为%s", new Object[]{"(.{1})?(\\d{3,5})", "(:|：)?(\\d{1,2})月(\\d{1,2})日((\\d{1,2})时(\\d{1,2})分)?", AMOUNT_REGEX, AMOUNT_REGEX}), 1));
        } else if (str.equals("1065755895599") || str.equals("1065902095599")) {
            // This date slot also takes a year of 1 to 4 digits before 年, unlike the month-first
            // date slot of the other rules.
            arrayList.add(new MatchRule(String.format("您账户%s在%s转帐金额%s,当前余额%s", new Object[]{"(.{1})?(\\d{3,5})", "(:|：)?(\\d{1,4})年(\\d{1,2})月(\\d{1,2})日((\\d{1,2})时(\\d{1,2})分)?", AMOUNT_REGEX, AMOUNT_REGEX}), 1));
            arrayList.add(new MatchRule(String.format("您账户%s在(.*)短信费金额%s,余额%s", new Object[]{"(.{1})?(\\d{3,5})", AMOUNT_REGEX, AMOUNT_REGEX}), 0));
        }

        // Senders with no branch get an empty list, never null.
        return arrayList;
    }
}
