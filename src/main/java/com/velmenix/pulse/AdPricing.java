/*
 * An ad's price, currency and pricing model, filled in by package code through protected setters
 * and read through public getters.
 */
package com.velmenix.pulse;

public class AdPricing {
    String currency;
    String model;
    Float pricing;

    public String getModel() {
        return this.model;
    }

    public String getCurrency() {
        return this.currency;
    }

    public Float getPricing() {
        return this.pricing;
    }

    protected void setModel(String model) {
        // Only CPM, CPC, CPE or CPV are stored, matched ignoring case and kept as given, so "cpm"
        // stays "cpm". Null or any other value, such as "CPA", leaves the previous model
        // unchanged.
        if (model != null && (model.compareToIgnoreCase("CPM") == 0 || model.compareToIgnoreCase("CPC") == 0 || model.compareToIgnoreCase("CPE") == 0 || model.compareToIgnoreCase("CPV") == 0)) {
            this.model = model;
        }
    }

    protected void setCurrency(String currency) {
        this.currency = currency;
    }

    protected void setPricing(Float pricing) {
        this.pricing = pricing;
    }
}
