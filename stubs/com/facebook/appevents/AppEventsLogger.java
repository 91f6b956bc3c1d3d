/*
 * Stand-in for the Facebook SDK's AppEventsLogger. It sends nothing: each event logged is kept in
 * `loggedEvents` with the app's package, its name, value (a purchase's amount), currency and a copy
 * of its parameters, so that tests read what the SDK logged.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {

    public static final class LoggedEvent {
        public final String packageName;
        public final String name;
        public final Double valueToSum;
        public final String currency;
        public final Bundle parameters;

        LoggedEvent(String packageName, String name, Double valueToSum, String currency, Bundle parameters) {
            this.packageName = packageName;
            this.name = name;
            this.valueToSum = valueToSum;
            this.currency = currency;
            this.parameters = parameters;
        }
    }

    /** Test hook: every event logged, in order. */
    public static final List<LoggedEvent> loggedEvents = Collections.synchronizedList(new ArrayList<>());

    private final String packageName;

    private AppEventsLogger(String packageName) {
        this.packageName = packageName;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context.getPackageName());
    }

    public void logEvent(String eventName) {
        log(eventName, null, null, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        log(eventName, null, null, parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        if (purchaseAmount == null || currency == null) {
            throw new IllegalArgumentException("A purchase needs an amount and a currency");
        }
        log(AppEventsConstants.EVENT_NAME_PURCHASED, purchaseAmount.doubleValue(), currency.getCurrencyCode(), parameters);
    }

    private void log(String eventName, Double valueToSum, String currency, Bundle parameters) {
        if (eventName == null || eventName.isEmpty()) {
            throw new IllegalArgumentException("An event needs a name");
        }
        loggedEvents.add(new LoggedEvent(packageName, eventName, valueToSum, currency, parameters == null ? null : new Bundle(parameters)));
    }
}
