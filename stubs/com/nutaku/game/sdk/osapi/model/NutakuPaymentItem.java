/*
 * Stand-in for the sign-in and billing SDK (not served by any registry; a billing service is not
 * rebuilt here): only the members this app calls.
 */
package com.nutaku.game.sdk.osapi.model;

public class NutakuPaymentItem {

    private String itemId;
    private String itemName;
    private int unitPrice;
    private int quantity;
    private String imageUrl;
    private String description;

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setUnitPrice(int unitPrice) {
        this.unitPrice = unitPrice;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getItemName() {
        return itemName;
    }

    public int getUnitPrice() {
        return unitPrice;
    }

    public int getQuantity() {
        return quantity;
    }
}
