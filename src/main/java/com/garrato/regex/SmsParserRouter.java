/*
 * Routes a sender number to the rule class that knows it. Each of the three methods walks its own
 * if/else chain of isKnownSender checks and returns the first hit's result, so order decides
 * ownership: a number claimed by both SmsPatterns and MultiBankSmsRules gets only the SmsPatterns
 * answer. parseMessages consults every class, while the card and amount chains consult subsets and
 * otherwise return the DefaultRegexPatterns pattern.
 */
package com.garrato.regex;

import java.util.ArrayList;

public class SmsParserRouter {
    /**
     * Returns an empty list when no class claims the sender. SmsSenderPatterns and
     * CreditCardSmsPatterns are asked through getPatterns, the rest through buildRules.
     */
    public static ArrayList parseMessages(String smsMessage) {
        ArrayList list  = new ArrayList();
        if (SmsPatterns.isKnownSender(smsMessage))
        {
            list = SmsPatterns.buildRules(smsMessage);
        }
        else if (SmsSenderPatterns.isKnownSender(smsMessage))
        {
            list = SmsSenderPatterns.getPatterns(smsMessage);
        }
        else if (ThirdSenderRules.isKnownSender(smsMessage))
        {
            list = ThirdSenderRules.buildRules(smsMessage);
        }
        else if (FourthSenderRules.isKnownSender(smsMessage))
        {
            list = FourthSenderRules.buildRules(smsMessage);
        }
        else if (FifthSenderRules.isKnownSender(smsMessage))
        {
            list = FifthSenderRules.buildRules(smsMessage);
        }
        else if (SixthSenderRules.isKnownSender(smsMessage))
        {
            list = SixthSenderRules.buildRules(smsMessage);
        }
        else if (SeventhSenderRules.isKnownSender(smsMessage))
        {
            list = SeventhSenderRules.buildRules(smsMessage);
        }
        else if (EighthSenderRules.isKnownSender(smsMessage))
        {
            list = EighthSenderRules.buildRules(smsMessage);
        }
        else if (NinthSenderRules.isKnownSender(smsMessage))
        {
            list = NinthSenderRules.buildRules(smsMessage);
        }
        else if (TenthSenderRules.isKnownSender(smsMessage))
        {
            list = TenthSenderRules.buildRules(smsMessage);
        }
        else if (EleventhSenderRules.isKnownSender(smsMessage))
        {
            list = EleventhSenderRules.buildRules(smsMessage);
        }
        else if (TwelfthSenderRules.isKnownSender(smsMessage))
        {
            list = TwelfthSenderRules.buildRules(smsMessage);
        }
        else if (CreditCardSmsPatterns.isKnownSender(smsMessage))
        {
            list = CreditCardSmsPatterns.getPatterns(smsMessage);
        }
        else if (SingleBankSmsRules.isKnownSender(smsMessage))
        {
            list = SingleBankSmsRules.buildRules(smsMessage);
        }
        else if (MultiBankSmsRules.isKnownSender(smsMessage))
        {
            list = MultiBankSmsRules.buildRules(smsMessage);
        }
        return list;
    }

    /**
     * ThirdSenderRules through SixthSenderRules and EighthSenderRules through TenthSenderRules are
     * not consulted here, so a sender known only to one of them receives the default card regex.
     */
    public static String getMessageRegex(String smsMessage) {
        String cardMatchRegex = DefaultRegexPatterns.cardNumberRegex;
        if (SmsPatterns.isKnownSender(smsMessage))
        {
            cardMatchRegex = SmsPatterns.getCardPattern(smsMessage);
        }
        else if (SmsSenderPatterns.isKnownSender(smsMessage))
        {
            cardMatchRegex = SmsSenderPatterns.getCardNumberPattern(smsMessage);
        }
        else if (SeventhSenderRules.isKnownSender(smsMessage))
        {
            cardMatchRegex = SeventhSenderRules.getCardRegex(smsMessage);
        }
        else if (EleventhSenderRules.isKnownSender(smsMessage))
        {
            cardMatchRegex = EleventhSenderRules.getCardRegex(smsMessage);
        }
        else if (TwelfthSenderRules.isKnownSender(smsMessage))
        {
            cardMatchRegex = TwelfthSenderRules.getCardRegex(smsMessage);
        }
        else if (CreditCardSmsPatterns.isKnownSender(smsMessage))
        {
            cardMatchRegex = CreditCardSmsPatterns.getCardNumberPattern(smsMessage);
        }
        else if (SingleBankSmsRules.isKnownSender(smsMessage))
        {
            cardMatchRegex = SingleBankSmsRules.getCardRegex(smsMessage);
        }
        else if (MultiBankSmsRules.isKnownSender(smsMessage))
        {
            cardMatchRegex = MultiBankSmsRules.getCardRegex(smsMessage);
        }
        else
        {
            cardMatchRegex = DefaultRegexPatterns.cardNumberRegex;
        }
        // ADD CARD PATTERN RULES HERE
        return cardMatchRegex;
    }

    /**
     * Only SmsPatterns, EleventhSenderRules, SingleBankSmsRules, CreditCardSmsPatterns and
     * MultiBankSmsRules are consulted, in that order; a sender handled only by another class in
     * parseMessages, such as ThirdSenderRules, gets DefaultRegexPatterns.amountRegex. This order
     * puts SingleBankSmsRules before CreditCardSmsPatterns, the reverse of the other two chains,
     * which matters only for a number both claim.
     */
    public static String getAmountRegex(String smsMessage) {
        String amountMatchRegex =  DefaultRegexPatterns.amountRegex;
        if (SmsPatterns.isKnownSender(smsMessage))
        {
            amountMatchRegex = SmsPatterns.getPattern(smsMessage);
        }
        else if (EleventhSenderRules.isKnownSender(smsMessage))
        {
            amountMatchRegex = EleventhSenderRules.getAmountRegex(smsMessage);
        }
        else if (SingleBankSmsRules.isKnownSender(smsMessage))
        {
            amountMatchRegex = SingleBankSmsRules.getAmountRegex(smsMessage);
        }
        else if (CreditCardSmsPatterns.isKnownSender(smsMessage))
        {
            amountMatchRegex = CreditCardSmsPatterns.getAmountPattern(smsMessage);
        }
        else if (MultiBankSmsRules.isKnownSender(smsMessage))
        {
            amountMatchRegex = MultiBankSmsRules.getAmountRegex(smsMessage);
        }
        else
        {
            amountMatchRegex = DefaultRegexPatterns.amountRegex;
        }
        return amountMatchRegex;
    }
}
