/*
 * Holds one card type's display name in four languages and returns the name that matches a
 * language code.
 */
package hu.miraria.guideathand.cards.model;

import java.io.Serializable;

public class CardType implements Serializable {

    private static final long serialVersionUID = 1984046853941896007L;

    private String hu;
    private String en;
    private String de;
    private String sk;

    public CardType(){
    }

    /**
     * Return localized CardType name
     */
    public String localize(final String language) {
        // Codes are matched exactly and are case-sensitive, so an unknown code gives an empty
        // string, while a known code whose name was never set gives null.
        switch (language) {
            case "hu":
                return hu;
            case "en":
                return en;
            case "de":
                return de;
            case "sk":
                return sk;
            default:
                return "";
        }
    }
}
