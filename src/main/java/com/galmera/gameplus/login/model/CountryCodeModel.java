package com.galmera.gameplus.login.model;

/**
 * A country in the calling code list: its name, code (such as "+86") and list category ("热" for
 * the hot regions at the top, else an initial).
 */
public class CountryCodeModel {
    private final String country;
    private final String code;
    private final String category;

    public CountryCodeModel(String country, String code, String category) {
        this.country = country;
        this.code = code;
        this.category = category;
    }

    public String getCountry() {
        return country;
    }

    public String getCode() {
        return code;
    }

    public String getCategory() {
        return category;
    }
}
