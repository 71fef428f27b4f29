/*
 * Declares one callback method that receives the int id of a successfully purchased item.
 */
package com.norsatix.android.interfaces;

public interface PurchaseCallback {
	public void onPurchaseSuccess(int itemId);
}
