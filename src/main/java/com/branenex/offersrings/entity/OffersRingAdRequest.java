/*
 * Carries the category and ad count for a native-ad fetch and can be built only through the nested
 * Builder, which defaults the count to "20" and leaves category null.
 */
package com.branenex.offersrings.entity;

public class OffersRingAdRequest {

    private String category;

    private String limit;

    private OffersRingAdRequest(){
    }

    public String getCategory() {
        return category;
    }

    public String getLimit() {
        return limit;
    }

    public static class Builder {

        private String category;

        private String limit;

        public Builder(){
            limit = "20";
        }

        public OffersRingAdRequest build(){
            OffersRingAdRequest request = new OffersRingAdRequest();
            request.category = category;
            request.limit = limit;
            return request;
        }

        public Builder setCategory(String category){
            this.category = category;
            return this;
        }

        public Builder setNumberOfAds(int numberOfAds){
            // There is no range check: setNumberOfAds(5) gives "5", and a negative value goes
            // through unchanged with its minus sign.
            this.limit = Integer.toString(numberOfAds);
            return this;
        }
    }

}
