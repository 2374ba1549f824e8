/*
 * Supplies the coupons page's list and detail fragments, each built around this controller, on top
 * of the shared CMS page controller that is set up from the given page data.
 */
package com.zalnovio.app.pages.coupons;

import android.support.v4.app.Fragment;

import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.coupons.data.ICouponsPageData;
import com.zalnovio.app.pages.data.IPageData;

public class CouponsController extends BaseCmsPageController<ICouponsPageData, ICouponsPageData.ICouponsFeedData> implements ICouponsController
{

	public CouponsController(IPageData pageData)
	{
		super(pageData);
	}

	@Override
	public Fragment getPageFragment()
	{
		return new CouponsListFragment(this);
	}

	@Override
	public Fragment getPageDetailFragment()
	{
		return new CouponsDetailsFragment(this);
	}

	@Override
	protected boolean supportDualPaneDisplay(Fragment fragment)
	{
		// Dual-pane display is allowed for every fragment, whatever is passed in.
		return true;
	}

}
