package com.jalvanex.jalvanex;

import java.util.Locale;

/**
 * A language the app and the sites support: the Jalvanex code sent to the sites (as "lang"), the
 * Android language code and the country whose flag stands for it.
 */
public class MTLocale {
    private String mtCode;
    private String language;
    private String country;

    public MTLocale(String mtCode, String language, String country) {
        this.mtCode = mtCode;
        this.language = language;
        this.country = country;
    }

    public String getMTCode() {
        return mtCode;
    }

    public String getLanguage() {
        return language;
    }

    public String getCountry() {
        return country;
    }

    public Locale getLocale() {
        return new Locale(language, country);
    }
}
