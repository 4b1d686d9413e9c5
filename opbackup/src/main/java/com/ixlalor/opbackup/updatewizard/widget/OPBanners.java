/*
 * Banner widget that shows a list of BannerPage views in a ViewPager, with a row of radio buttons
 * as page indicators. setViews loads the pages and builds one indicator per page; an optional last
 * catalog page gets its own indicator style. On each page change the listener fires the pages'
 * show and hide hooks, syncs the indicators and informs a BannersScrollListener. A Handler can
 * advance pages on a timer, and the timer is paused and resumed as the view leaves and rejoins the
 * window.
 */
package com.ixlalor.opbackup.updatewizard.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.ixlalor.opbackup.R;

import java.util.LinkedList;
import java.util.List;

public class OPBanners extends RelativeLayout {
    private ViewPager viewPager;
    private RadioButton indicatorView;
    private RadioGroup indicatorGroup;
    private Handler autoScrollHandler;
    private long autoScrollDelay;

    private List<BannerPage> banners;
    private BannerPagerAdapter pagerAdapter;

    /**
     * Index of the page last selected. The auto-scroll step reads it to pick the next page.
     */
    private int currentPosition;
    private boolean isLastPage = false;
    /**
     * Set by setViews; when true, the last page is the catalog page and the indicators are hidden
     * while it is shown.
     */
    private boolean hasCatalogPage = false;

    public BannersScrollListener getBannersScrollListener() {
        return bannersScrollListener;
    }

    public void setBannersScrollListener(BannersScrollListener bannersScrollListener) {
        this.bannersScrollListener = bannersScrollListener;
    }

    private BannersScrollListener bannersScrollListener;

    public OPBanners(Context context) {
        this(context, null);
    }

    public OPBanners(final Context context, AttributeSet attr) {
        super(context, attr);

        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.layout_banner, this, true);

        viewPager = contentView.findViewById(R.id.viewpager);
        indicatorGroup = contentView.findViewById(R.id.radiogroup);

        banners = new LinkedList<>();
        pagerAdapter = new BannerPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d("OPBanners", "onPageSelected position:" + currentPosition + ", position:" + position);
                // The new page gets onShow first. The page being left then gets refresh, which
                // calls onShow in the base class, followed by onHide.
                isLastPage = position == (banners.size() - 1);
                banners.get(position).onShow();
                banners.get(currentPosition).refresh();
                banners.get(currentPosition).onHide();
                if (hasCatalogPage && isLastPage) {
                    indicatorGroup.setVisibility(GONE);
                } else {
                    indicatorGroup.setVisibility(VISIBLE);
                    // Indicator children are added in page order, so child i belongs to page i and
                    // only that one is checked.
                    for (int i = 0; i < indicatorGroup.getChildCount(); i++) {
                        ((RadioButton) indicatorGroup.getChildAt(i)).setChecked(i == position);
                    }
                }
                // Updated only after the previous page's hooks ran, because those calls still need
                // the old index.
                currentPosition = position;
                if (bannersScrollListener != null) {
                    bannersScrollListener.onPageChanged(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Replaces all pages and indicators. With hasCatalogPage set, pages must hold at least one
     * entry, and the last entry becomes the catalog page.
     */
    public void setViews(List<BannerPage> pages, boolean hasCatalogPage) {
        this.hasCatalogPage = hasCatalogPage;
        banners.clear();

        indicatorGroup.removeAllViews();
        // For 5 pages with a catalog, 4 regular indicators are built here and the catalog one
        // below.
        int totalPageSize = hasCatalogPage ? pages.size() - 1 : pages.size();
        for (int index = 0; index < totalPageSize; index++) {
            BannerPage page = pages.get(index);
            banners.add(page);

            indicatorView = (RadioButton) LayoutInflater.from(getContext())
                    .inflate(R.layout.indicator_item_layout, viewPager, false).findViewById(R.id.radioButton);
            // Each indicator takes the id of its page's content view.
            indicatorView.setId(page.getContentView().getId());
            if (index == 0) {
                indicatorView.setChecked(true);
            }
            final Resources res = getContext().getResources();
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(dpToPx(getContext(), 7),
                                                                         dpToPx(getContext(), 7));
            params.rightMargin = (int) res.getDimension(R.dimen.page_indicator_margin);
            indicatorGroup.addView(indicatorView, params);
        }

        // The catalog page is appended last, so banners keeps the same order as pages.
        if (hasCatalogPage) {
            BannerPage lastPage = pages.get(pages.size() - 1);
            banners.add(lastPage);
            indicatorView = (RadioButton) LayoutInflater.from(getContext())
                    .inflate(R.layout.indicator_catalog_layout, viewPager, false).findViewById(R.id.radioButton);
            indicatorView.setId(lastPage.getContentView().getId());
            final Resources res = getContext().getResources();
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(dpToPx(getContext(), 11),
                                                                         dpToPx(getContext(), 10));
            params.leftMargin = (int) res.getDimension(R.dimen.page_indicator_margin);
            indicatorGroup.addView(indicatorView, params);
        }

        // The adapter reads banners directly, so this call makes the pager pick up the new list.
        pagerAdapter.notifyDataSetChanged();
    }


    /**
     * Rounds to the nearest pixel: 7 dp at density 2.75 gives 19.25 + 0.5 = 19.75, truncated to
     * 19.
     */
    public int dpToPx(Context context, float dp) {
        final float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public interface BannersScrollListener {
         void onPageChanged(int pageIndex);
     }

    /**
     * Delays of 1000 ms or less are ignored. Each tick turns to the next page, and from the last
     * page back to the first.
     */
    public void startAutoScroll(final long delay) {
        if (delay <= 1000) {
            return;
        }

        // Syncs with the pager so the first step moves on from the page shown now.
        currentPosition = viewPager.getCurrentItem();
        // The handler is created only on the first call, and its repeat interval stays the delay
        // given then.
        if (autoScrollHandler == null) {
            autoScrollDelay = delay;
            autoScrollHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Wraps around: with 3 banners and currentPosition 2, the next item is 0.
                    autoScrollHandler.post(() -> viewPager.setCurrentItem(
                            currentPosition + 1 < banners.size() ? currentPosition + 1 : 0));

                    // Each tick queues the next one, which keeps the loop running until messages
                    // are removed.
                    Message resend = autoScrollHandler.obtainMessage(0);
                    autoScrollHandler.sendMessageDelayed(resend, delay);
                }
            };
        }
        Message msg = autoScrollHandler.obtainMessage(0);
        autoScrollHandler.sendMessageDelayed(msg, delay);
    }

    // Auto-scroll stops while the banner is off the window and goes on when it is back.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The hasMessages check avoids queuing a second tick if one is still pending.
        if (autoScrollHandler != null && !autoScrollHandler.hasMessages(0)) {
            autoScrollHandler.sendEmptyMessageDelayed(0, autoScrollDelay);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (autoScrollHandler != null) {
            // Removing every callback and message stops the tick loop; onAttachedToWindow restarts
            // it.
            autoScrollHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Each page's content view serves as its own page key, which is why isViewFromObject compares
     * identities.
     */
    class BannerPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return banners.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The modulo keeps the index inside banners.size().
            container.removeView(banners.get(position % banners.size()).getContentView());
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = banners.get(position).getContentView();
            // A page view may still sit in an old parent from an earlier instantiate; a view can
            // have only one parent, so it is detached first.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            container.addView(view);
            return view;
        }
    }
}
