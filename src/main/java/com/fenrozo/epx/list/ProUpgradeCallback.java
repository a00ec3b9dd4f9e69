package com.fenrozo.epx.list;

/**
 * Told by ProUpgradeUtility when a purchase has made the user Pro, or a consumed purchase has
 * taken Pro away; the screen that started the flow implements it.
 */
public interface ProUpgradeCallback {
    void onProPurchased();

    void onProConsumed();
}
