/*
 * Supplies parsing rules for a fixed set of bank SMS sender numbers. isKnownSender decides
 * membership, buildRules returns the sender's MatchRule list, and getAmountRegex and getCardRegex
 * return its amount and card-tail patterns, falling back to DefaultRegexPatterns. Every lookup
 * compares the argument with literal sender numbers by exact string equality, so a number added to
 * isKnownSender but not to buildRules yields an empty rule list.
 */
package com.garrato.regex;

import java.util.ArrayList;

public class MultiBankSmsRules {


    /**
     * The list is rebuilt on every call and checked with ArrayList.contains, so only an exact
     * string matches: a number with a country prefix or spaces is not recognized, and null returns
     * false.
     */
    public static boolean isKnownSender(String smsMessage) {
        ArrayList bankNumbers = new ArrayList();
        bankNumbers.add("106573980116");
        bankNumbers.add("10655057967");
        bankNumbers.add("95559");
        bankNumbers.add("95528");
        bankNumbers.add("106380096511");
        bankNumbers.add("966888");
        bankNumbers.add("1065796098");
        bankNumbers.add("1065502596098");
        bankNumbers.add("106380096599");
        return bankNumbers.contains(smsMessage);
    }

    /**
     * Each regex is filled by String.format: the first %s becomes the card-tail fragment (an
     * optional single character, then 3 to 5 digits) and each later %s the amount fragment. The
     * integer is 1 for rules keyed on 汇入, 存款, 存入, 分红款 or 汇款 and 0 for those keyed on 取现/转出, 支取,
     * 还款, 消费, 扣年费 or 取出. An unknown sender gives an empty list, and a null sender throws
     * NullPointerException at equals.
     */
    public static ArrayList buildRules(String smsMessage) {
        ArrayList matchRules = new ArrayList();
        if (smsMessage.equals("10655057967")) {
            // \S{11} skips exactly eleven non-whitespace characters after 您的账户 before the card
            // tail, so a message with a different count there fails this rule; the two rules below
            // skip 17.
            matchRules.add(new MatchRule(String.format("您的账户\\S{11}%s(.*)汇入，金额%s", "(.{1})?(\\d{3,5})", "(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?"), 1));

            matchRules.add(new MatchRule(String.format("您的账户\\S{17}%s(.*)(取现|转出|ATM现)，金额%s", "(.{1})?(\\d{3,5})", "(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?"), 0));

            matchRules.add(new MatchRule(String.format("您的账户\\S{17}%s(.*)存款，金额%s", "(.{1})?(\\d{3,5})", "(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?"), 1));

        } else if (smsMessage.equals("106573980116")) {
            matchRules.add(new MatchRule(String.format("您\\*%s的借记卡(.*)转账支取%s", "(.{1})?(\\d{3,5})", "(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?"), 0));

            matchRules.add(new MatchRule(String.format("您\\*%s的借记卡(.*)转账存入%s", "(.{1})?(\\d{3,5})", "(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?"), 1));

        } else if (smsMessage.equals("95559")) {
            matchRules.add(new MatchRule(String.format("您尾号%s的卡于(.*)在交行分红款%s", "(.{1})?(\\d{3,5})", "(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?"), 1));

            matchRules.add(new MatchRule(String.format("您尾号%s的卡于(.*)在交行贷记卡还款%s", "(.{1})?(\\d{3,5})", "(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?"), 0));

        } else if (smsMessage.equals("95528")) {
            matchRules.add(new MatchRule(String.format("您尾号为%s(.*)消费%s", "(.{1})?(\\d{3,5})", "(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?"), 0));

        } else if (smsMessage.equals("106380096511")) {
            // Three slots: the card tail, then two amount fragments, the first for the transaction
            // and the one after ,余额： for the balance. The literal separators must match the
            // message exactly: an ASCII comma with a full-width colon here, and a full-width comma
            // in the 966888 and 106380096599 rules.
            matchRules.add(new MatchRule(String.format("您尾号%s(.*)于(.*)(存款|存入)(.*)%s,余额：%s", "(.{1})?(\\d{3,5})", "(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?", "(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?"), 1));

            matchRules.add(new MatchRule(String.format("您尾号%s(.*)于(.*)(取出)%s,余额：%s", "(.{1})?(\\d{3,5})", "(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?", "(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?"), 0));
        }
        else if (smsMessage.equals("966888"))
        {
            matchRules.add(new MatchRule(String.format("您尾号为%s的卡号于(.*)扣年费%s，余额%s", "(.{1})?(\\d{3,5})", "(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?", "(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?"), 0));

        } else if (smsMessage.equals("1065796098") || smsMessage.equals("1065502596098")) {
            //general
            matchRules.add(new MatchRule(String.format("向您尾数为%s的银行账户汇款%s,请注意查收【江苏银行】", "(.{1})?(\\d{3,5})", "(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?"), 1));
        } else if (smsMessage.equals("106380096599")) {
            matchRules.add(new MatchRule(String.format("您尾号为%s的账户于(.*)ATM取出%s，余额%s。【华融湘江银行】", "(.{1})?(\\d{3,5})", "(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?", "(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?"), 0));
        }
        return matchRules;

    }

    public static String getAmountRegex(String smsMessage) {
        // Starts from the default and replaces only the leading keyword group, keeping the shared
        // numeric tail. With the 金额 form, 金额1,234.50元 fails the two-comma branch, the second
        // branch takes 1,234, then .50 and 元 follow; 0.5 takes the [0] branch and 1234567 the
        // [1-9]\d* branch.
        String amountMatchRegex = DefaultRegexPatterns.amountRegex;
        if(smsMessage.equals("106573980116")){
            amountMatchRegex = "(支取|存入)(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?";
        }else if(smsMessage.equals("10655057967")){
            amountMatchRegex = "(金额)(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?";
        }
        else if(smsMessage.equals("95559")){
            amountMatchRegex = "(分红款|贷记卡还款)(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?";
        }
        else if(smsMessage.equals("106380096511")){
            amountMatchRegex = "((存款|存入)(.*?)|取出)(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?";
        }
        else if(smsMessage.equals("966888")){
            amountMatchRegex = "(扣年费)(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?";
        }
        else if(smsMessage.equals("106380096599")){
            amountMatchRegex = "(ATM取出)(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?";
        }
        else if (smsMessage.equals("1065796098") || smsMessage.equals("1065502596098")) {
            //general
            amountMatchRegex = "(账户汇款)(为|:)?(\\.)?(-)?((\\d{1,3},\\d{3},\\d{3})|(\\d{1,3},\\d{3})|([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){1,})?(元)?";

        }
        return amountMatchRegex;
    }

    /**
     * Only 106573980116 overrides, anchoring on 您* as its rules do. Every other sender gets the
     * default, where for 尾号为1234 the alternation takes 尾号, (.{1})? consumes 为 and group 3 is 1234.
     */
    public static String getCardRegex(String smsMessage) {
        String cardMatchRegex = DefaultRegexPatterns.cardNumberRegex;
        if(smsMessage.equals("106573980116")){
            cardMatchRegex = "(您\\*)(.{1})?(\\d{3,5})";
        }
        return cardMatchRegex;
    }
}
