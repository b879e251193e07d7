// Stand-in for Crashlytics Answers' PurchaseEvent (not served).
package com.crashlytics.android.answers;

import java.math.BigDecimal;

public class PurchaseEvent extends PredefinedEvent<PurchaseEvent> {
    public PurchaseEvent putItemPrice(BigDecimal itemPrice) {
        // Stores the BigDecimal as given, unlike Answers, which stores the price as a long in
        // micros.
        predefinedAttributes.put("itemPrice", itemPrice);
        return this;
    }

    public PurchaseEvent putItemName(String itemName) {
        predefinedAttributes.put("itemName", itemName);
        return this;
    }

    public PurchaseEvent putItemType(String itemType) {
        predefinedAttributes.put("itemType", itemType);
        return this;
    }

    @Override
    String getPredefinedType() {
        return "purchase";
    }
}
