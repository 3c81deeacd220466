/*
 * Pairs a product with its detail and answers price and status questions, letting an entry of
 * detail.extraInfo matched by goodsId override the product's own values when a positive id is
 * given. findSku expects detail to be set; findSkuOrNull also accepts a null detail.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.text.TextUtils;

import cn.elvetro.manga.util.MathUtils;
import cn.elvetro.manga.util.NumberFormatter;
import cn.elvetro.wbk.ui.R;

import java.io.Serializable;

// 商品基本信息及详情
public class ProductEntry implements Serializable {
	public Goods product;
	public ProductDetail detail;

	public ProductEntry() {
	}

	public ProductEntry(Goods product, ProductDetail detail) {
		this.product = product;
		this.detail = detail;
	}

	/**
	 * Falls back to the product price when goodsId is 0 or negative or matches no entry.
	 */
	public int getPrice(int goodsId) {
		if (goodsId > 0) {
			GoodsSummary sku = findSku(goodsId);
			if (sku != null) return sku.price;
		}
		return product.price;
	}

	public String getPriceText(Context ctx) {
		// When no preset price text exists, passes price, 100.0 and 2 to MathUtils.divide, formats
		// the result with two decimals and fills the RMBNyuan string.
		if (TextUtils.isEmpty(product.strPrice)) {
			return ctx.getString(R.string.RMBNyuan, NumberFormatter.formatTwoDecimals(MathUtils.divide(product.price, 100.0, 2)));
		}
		return product.strPrice;
	}

	// 取商品购买状态描述
	// skuId  sku 编号，0代表求商品的
	public String getStatusText(Context ctx, int skuId) {
		int statusVal = product.status;
		boolean soldOut = product.soldOut;
		if (skuId > 0) {
			GoodsSummary sku = findSku(skuId);
			if (sku != null) {
				statusVal = sku.status;
				soldOut = sku.soldOut;
			}
		}
		int statusTextId = R.string.goodsStatusSaling;
		// Sold out overrides the status code; otherwise 0 is on sale, 1 is out of date and any
		// other value is suspended.
		if (soldOut) {
			statusTextId = R.string.goodsStatusSoldOut;
		} else {
			switch (statusVal) {
				case 0:
					statusTextId = R.string.goodsStatusSaling;
					break;
				case 1:
					statusTextId = R.string.physicalGoodsStatusOutDate;
					break;
				default:
					statusTextId = R.string.goodsStatusSuspendSale;
					break;
			}
		}
		return ctx.getString(statusTextId);
	}

	public GoodsSummary findSku(int skuId) {
		// Linear search where the first entry with a matching goodsId wins; a null detail throws.
		if (detail.extraInfo != null) {
			for (GoodsSummary g : detail.extraInfo) {
				if (g.goodsId == skuId) return g;
			}
		}
		return null;
	}

	/**
	 * Same choice as getStatusText, using the shorter string resources.
	 */
	public String getSimpleStatusText(Context ctx, int skuId) {
		int statusVal = product.status;
		boolean soldOut = product.soldOut;
		if (skuId > 0) {
			GoodsSummary sku = findSku(skuId);
			if (sku != null) {
				statusVal = sku.status;
				soldOut = sku.soldOut;
			}
		}
		int statusTextId = R.string.goodsStatusSimpleSaling;
		if (soldOut) {
			statusTextId = R.string.goodsStatusSimpleSoldOut;
		} else {
			switch (statusVal) {
				case 0:
					statusTextId = R.string.goodsStatusSimpleSaling;
					break;
				case 1:
					statusTextId = R.string.goodsStatusSimpleOutDate;
					break;
				default:
					statusTextId = R.string.goodsStatusSimpleSuspendSale;
					break;
			}
		}
		return ctx.getString(statusTextId);
	}

	public GoodsSummary findSkuOrNull(int goodsId) {
		if (detail != null && detail.extraInfo != null && detail.extraInfo.length != 0) {
			for (GoodsSummary sku: detail.extraInfo) {
				if (sku.goodsId == goodsId) {
					return sku;
				}
			}
		}
		return null;
	}
}
