/*
 * Static bridge between native code and billing. Purchase requests go to a registered listener,
 * and bought SKUs and prices go back through native calls. updateInventory keeps a copy of the SKU
 * details, and getInventory later sends each SKU's price to native code. Nothing is sent before an
 * inventory arrives.
 */
package com.pelvevan.montessori;

import biz.mitetra.billing.googleinapp.util.Inventory;
import biz.mitetra.billing.googleinapp.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class InappHelper {

	private static InappHelperListener sInappListener;
	private static List<SkuDetails> sInappList;

	public static List<String> getInapps()
	{
		List<String> inapps = new ArrayList<String>();
		inapps.add("com.pelvevan.montessori.removead");
		return inapps;
	}
	
	public interface InappHelperListener
	{
		public void buyProduct(String inappId);
	}
	
	public interface InappTransactionListener
	{
		public void inappTransactionComplete(String inappId);
		public void inappRestoreComplete(List<String> inapps);
	}
	
	/**
	 * Must run before buyProduct, which calls the listener without checking it.
	 */
	public static void init(InappHelperListener pListener)
	{
		sInappListener = pListener;
	}
	
	public static void buyProduct(String inappId)
	{
		sInappListener.buyProduct(inappId);
	}
	
	public static void inappBought(String inappId)
	{
		inappBuyed(inappId);
	}
	
	public static void updateInventory(Inventory inventory)
	{
		if (inventory != null) {
			List<SkuDetails> skus = inventory.getAllSkus();
			// Replaces the stored list each time; a null inventory keeps the previous list.
			sInappList = new ArrayList<SkuDetails>();
			sInappList.addAll(skus);
		}
	}
	
	public static void getInventory()
	{
		if (sInappList != null) {
			for (SkuDetails sku : sInappList) {
				setProductPrice(sku.getSku(), sku.getPrice());
			}
		}
	}
	
	private static native void inappBuyed(String inappId);
	private static native void setProductPrice(String sku, String price);
}
