/*
 * Stand-in for com.garrato.regex.MatchRule, a class of the bundled SMS-parsing library that the first
 * commit lacks: one rule of the rule tables, a regex over the whole message and its type flag
 * (0 money out, 1 money in, -1/-2 as the tables use them). Only the members the library's code uses.
 */
package com.garrato.regex;

public class MatchRule {
    public final String regex;
    public final int type;

    public MatchRule(String regex, int type) {
        this.regex = regex;
        this.type = type;
    }
}
