/*
 * Stand-in for Google Play Billing (ProductDetails), which needs the Play Store app and its billing service.
 * See BillingClient for how the stand-in store behaves.
 */
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * A product of the store's catalogue; a test builds it with inApp or subscription.
 */
public class ProductDetails {

    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTimeOffer;
    private final List<SubscriptionOfferDetails> subscriptionOffers;

    private ProductDetails(String productId, String productType, String title, String description,
                           OneTimePurchaseOfferDetails oneTimeOffer, List<SubscriptionOfferDetails> subscriptionOffers) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        this.oneTimeOffer = oneTimeOffer;
        this.subscriptionOffers = subscriptionOffers;
    }

    public static ProductDetails inApp(String productId, String title, String description, long priceAmountMicros, String currency) {
        return new ProductDetails(productId, BillingClient.ProductType.INAPP, title, description,
                new OneTimePurchaseOfferDetails(priceAmountMicros, currency), null);
    }

    public static ProductDetails subscription(String productId, String title, String description, long priceAmountMicros, String currency) {
        PricingPhase phase = new PricingPhase(priceAmountMicros, currency);
        // Each subscription gets exactly one offer with one pricing phase, its token built from
        // the product id; real tokens come from Play.
        SubscriptionOfferDetails offer = new SubscriptionOfferDetails(productId + ":offer", new PricingPhases(List.of(phase)));
        return new ProductDetails(productId, BillingClient.ProductType.SUBS, title, description, null, List.of(offer));
    }

    private static String format(long micros, String currency) {
        // Formats in US style whatever the device locale, so 990000 micros in EUR gives €0.99; the
        // real price string comes from Play, formatted for the user.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currency));
        return format.format(micros / 1000000.0);
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimeOffer;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOffers;
    }

    public static class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;
        private final String currency;

        OneTimePurchaseOfferDetails(long priceAmountMicros, String currency) {
            this.priceAmountMicros = priceAmountMicros;
            this.currency = currency;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return currency;
        }

        public String getFormattedPrice() {
            return format(priceAmountMicros, currency);
        }
    }

    public static class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> phases;

        PricingPhases(List<PricingPhase> phases) {
            this.phases = phases;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return phases;
        }
    }

    /**
     * Has only price, currency and formatted price; the real phase also reports its billing
     * period, recurrence mode and cycle count.
     */
    public static class PricingPhase extends OneTimePurchaseOfferDetails {
        PricingPhase(long priceAmountMicros, String currency) {
            super(priceAmountMicros, currency);
        }
    }
}
