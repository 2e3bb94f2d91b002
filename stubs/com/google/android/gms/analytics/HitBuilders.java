/* Stand-in for Google Play services' HitBuilders (analytics service): build e-commerce transaction and item hits as key/value maps. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds transaction and item hit maps; unlike Google Analytics' HitBuilders, these builders have
 * no HitBuilder base class, so set(), custom dimensions and ItemBuilder.setCategory are absent.
 */
public class HitBuilders {
	public static class TransactionBuilder {
		private final Map<String, String> hit = new HashMap<String, String>();

		public TransactionBuilder() {
			hit.put("&t", "transaction");
		}

		public TransactionBuilder setTransactionId(String transactionId) {
			hit.put("&ti", transactionId);
			return this;
		}

		public TransactionBuilder setAffiliation(String affiliation) {
			hit.put("&ta", affiliation);
			return this;
		}

		public TransactionBuilder setRevenue(double revenue) {
			hit.put("&tr", Double.toString(revenue));
			return this;
		}

		public TransactionBuilder setTax(double tax) {
			hit.put("&tt", Double.toString(tax));
			return this;
		}

		public TransactionBuilder setShipping(double shipping) {
			hit.put("&ts", Double.toString(shipping));
			return this;
		}

		public TransactionBuilder setCurrencyCode(String currencyCode) {
			hit.put("&cu", currencyCode);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(hit);
		}
	}

	public static class ItemBuilder {
		private final Map<String, String> hit = new HashMap<String, String>();

		public ItemBuilder() {
			hit.put("&t", "item");
		}

		public ItemBuilder setTransactionId(String transactionId) {
			hit.put("&ti", transactionId);
			return this;
		}

		public ItemBuilder setName(String name) {
			hit.put("&in", name);
			return this;
		}

		public ItemBuilder setSku(String sku) {
			hit.put("&ic", sku);
			return this;
		}

		public ItemBuilder setPrice(double price) {
			hit.put("&ip", Double.toString(price));
			return this;
		}

		public ItemBuilder setQuantity(long quantity) {
			hit.put("&iq", Long.toString(quantity));
			return this;
		}

		public ItemBuilder setCurrencyCode(String currencyCode) {
			hit.put("&cu", currencyCode);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(hit);
		}
	}
}
