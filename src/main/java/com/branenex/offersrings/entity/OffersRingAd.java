/*
 * Holds one offer as Gson reads it from the offers response, with every field kept as the raw JSON
 * string. Several JSON keys map to differently named fields, so the annotation, not the field
 * name, is what must match the server. Getters and setters do no conversion or checks. The loader
 * uses setTitle and setDescription to replace HTML text with plain text after parsing.
 */
package com.branenex.offersrings.entity;

import com.google.gson.annotations.SerializedName;

public class OffersRingAd {

    /**
     * Gson fills these fields by reflection, and a key absent from the JSON leaves its field null,
     * so callers should expect null from any getter.
     */
    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("desc")
    private String description;

    @SerializedName("urlImg")
    private String imageUrl;

    @SerializedName("urlApp")
    private String appUrl;

    /**
     * Read from the androidPackage key; OffersRingSdk.loadUrl passes this value to the link dialog
     * when an offer is opened.
     */
    @SerializedName("androidPackage")
    private String javaPackage;

    @SerializedName("revenueType")
    private String revenueType;

    /**
     * Payout stays a string, so any numeric use must parse it, together with payoutCurrency.
     */
    @SerializedName("payout")
    private String payout;

    @SerializedName("payoutCurrency")
    private String payoutCurrency;

    /**
     * The parentCategory key becomes category, while the categories key lands in subCategory,
     * declared as a single String rather than a list.
     */
    @SerializedName("parentCategory")
    private String category;

    @SerializedName("categories")
    private String subCategory;

    @SerializedName("incentive")
    private String incentive;

    /**
     * Flags such as adult and incentive are kept as strings, not booleans, so their meaning
     * depends on the text the server sends.
     */
    @SerializedName("adult")
    private String adult;

    @SerializedName("status")
    private String status;

    @SerializedName("provider")
    private String provider;


    public String getAdult() {
        return adult;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getIncentive() {
        return incentive;
    }

    public String getJavaPackage() {
        return javaPackage;
    }

    public String getPayout() {
        return payout;
    }

    public String getPayoutCurrency() {
        return payoutCurrency;
    }

    public String getProvider() {
        return provider;
    }

    public String getRevenueType() {
        return revenueType;
    }

    public String getStatus() {
        return status;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public String getTitle() {
        return title;
    }

    public void setAdult(String adult) {
        this.adult = adult;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setIncentive(String incentive) {
        this.incentive = incentive;
    }

    public void setJavaPackage(String javaPackage) {
        this.javaPackage = javaPackage;
    }

    public void setPayout(String payout) {
        this.payout = payout;
    }

    public void setPayoutCurrency(String payoutCurrency) {
        this.payoutCurrency = payoutCurrency;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setRevenueType(String revenueType) {
        this.revenueType = revenueType;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
