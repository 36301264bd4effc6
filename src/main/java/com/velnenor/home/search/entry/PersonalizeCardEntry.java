package com.velnenor.home.search.entry;

/**
 * The card asking the user to personalize search, or to turn on recommendations.
 */
public class PersonalizeCardEntry extends SearchEntry {

    /**
     * @param type PERSONALIZE_CARD_SMALL, PERSONALIZE_CARD_LARGE or RECOMMENDATIONS_CARD.
     */
    public PersonalizeCardEntry(Type type) {
        super(type, "");
    }
}
