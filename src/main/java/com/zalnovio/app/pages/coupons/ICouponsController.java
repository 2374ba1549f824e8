/*
 * Types the coupons controller used by the list fragment, adding nothing to the generic list
 * controller.
 */
package com.zalnovio.app.pages.coupons;

import com.zalnovio.app.pages.coupons.data.ICouponsPageData;
import com.zalnovio.app.pages.generic.IFragmentListController;

public interface ICouponsController extends IFragmentListController<ICouponsPageData, ICouponsPageData.ICouponsFeedData>
{

}
