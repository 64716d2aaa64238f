package com.jaldavan.npf.sdk.audit;

/**
 * This class represents a profanity word.
 */
public class ProfanityWord {

    /**
     * The word
     */
    private final String word;

    public ProfanityWord(String word) {
        this.word = word;
    }

    public String getWord() {
        return word;
    }
}
