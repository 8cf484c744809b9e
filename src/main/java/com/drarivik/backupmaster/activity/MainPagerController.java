/*
 * Drives a home-screen ViewPager of up to four pages: page id 0 shows combined storage usage as a
 * ring and a number, and ids 1 to 3 each show one backup stage's share and count. Visible page ids
 * are kept ascending in pageOrder and their inflated views in pageViews, a map shared with
 * PagerViewAdapter, so adapter position i shows page pageOrder.get(i). init must run first; it
 * wires the dots, adapter and listeners, then asks the engine for data, which StatsHandler feeds
 * back through setPageStats to show or hide pages. updatePage caches widget references lazily, and
 * createPage drops them whenever a page view is built.
 */
package com.drarivik.backupmaster.activity;

import android.os.Build;
import android.os.SystemProperties;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivik.backupmaster.BmKInfoc.HomepageClickStat;
import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.engine.EngineManager;
import com.drarivik.backupmaster.language.LocaleUtils;
import com.drarivik.backupmaster.ui.widget.PercentNumberView;
import com.drarivik.backupmaster.ui.widget.PercentSurfaceView;
import com.drarivik.backupmaster.utils.IndicatorController;
import com.drarivik.backupmaster.utils.IndicatorViews;
import com.drarivik.backupmaster.utils.SizeFormatter;
import com.drarivik.backupmaster.utils.SizeInfo;
import com.drarivik.backupmaster.utils.StorageInfoProvider;
import com.drarivik.backupmaster.utils.SystemChecks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also serves as the click listener that inflatePage attaches to each page root and tip button.
 */
public final class MainPagerController implements View.OnClickListener
{
    private MainActivity activity = null;
    ViewPager pager = null;
    private PagerViewAdapter adapter = null;
    /**
     * Inflated view per visible page id; the adapter holds this same map instance and takes its
     * count from it.
     */
    private Map<Integer, View>  pageViews = null;
    /**
     * Visible page ids, ascending and without duplicates; the list index is the adapter position.
     * PageChangeListener, TabClickListener and PagerViewAdapter read it directly.
     */
    List<Integer> pageOrder = null; // start with 0 
	/**
	 * One dot per page id 0 to 3, indexed by page id rather than by pager position.
	 */
	ImageView[] dots = null;
	/**
	 * Page id, not position, of the last selected page.
	 */
	int currentPage = 0;

    /**
     * Cached widgets of page 0, looked up on the first updatePage after a createPage and cleared
     * by createPage.
     */
    private PercentSurfaceView surfaceView = null;
    private PercentNumberView numberView = null;

	private TextView usageText = null;
	private TextView titleText = null;
	
	/**
	 * These three pairs belong to page ids 1, 2 and 3, despite the 0 to 2 numbering in their
	 * names.
	 */
	private TextView page0Text = null;
	private IndicatorController page0Indicator = null;
	private TextView page1Text = null;
	private IndicatorController page1Indicator = null;
	private TextView page2Text = null;
	private IndicatorController page2Indicator = null;
	
    /**
     * Latest figures per backup stage 0 to 2; stage s is drawn on page id s + 1.
     */
    private PageStats[] pageStats = null;
    
	private StatsHandler handler = null;
	private EngineManager engine = null;
	
	public MainPagerController(MainActivity activity)
    {
        this.activity = activity;
    }
	
	/**
	 * Most other methods dereference the dots, pager, pageOrder or pageStats created here, so this
	 * must run before them.
	 */
	public final void init()
	{
		handler = new StatsHandler(this);
		engine = EngineManager.getInstance();
		
		dots = new ImageView[4];
		dots[0] = (ImageView) activity.findViewById(R.id.dot_tab0);
		dots[1] = (ImageView) activity.findViewById(R.id.dot_tab1);
		dots[2] = (ImageView) activity.findViewById(R.id.dot_tab2);
		dots[3] = (ImageView) activity.findViewById(R.id.dot_tab3);
		// Each listener carries its dot's page id, which TabClickListener turns into a position.
		for (int i = 0; i < 4; i++)
		{
			dots[i].setOnClickListener(new TabClickListener(this, i));
		}
		
		pager = (ViewPager) activity.findViewById(R.id.view_pager);

		pageOrder = new ArrayList<Integer>();
		pageViews = new HashMap<Integer, View>();
		// The adapter gets the same map, so puts and removes made here change its count once
		// notifyDataSetChanged runs.
		adapter = new PagerViewAdapter(this, pageViews);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new PageChangeListener(this));

		pageStats = new PageStats[3];
		for (int i = 0; i < 3; i++)
		{
			pageStats[i] = new PageStats();
		}
		
		showFirstPage();
	}
	
	/**
	 * 仅仅刷新当前显示的页
	 */
	public final void reloadCurrentPage()
	{
		// force makes updatePage start the page's animation after refreshing it.
		updatePage(currentPage, true);
	}

	/**
	 * 切到第一页，并安排获取数据
	 */
	public final void showFirstPage()
	{
		// Position 0 is the lowest visible page id, because pageOrder is sorted.
		pager.setCurrentItem(0);
		if (engine != null)
		{
			// StatsHandler turns its 3004 messages into setPageStats calls.
			engine.requestStorageInfo(handler);
		}
	}

	/** 根据最新的存储设备列表，更新三个页的图表及文字信息 */
	public final void updateStats()
	{
		if (engine != null)
		{
			// Each call also shows or hides page id 1, 2 or 3, depending on whether its second
			// argument is above zero.
			setPageStats(0, engine.getNewContactCount(), engine.getLocalContactCount());
			setPageStats(1, engine.getNewSmsCount(), engine.getLocalSmsCount());
			setPageStats(2, engine.getNewAppCount(), engine.getLocalAppCount());
		}
	}
	
	public final void refreshAllPages()
	{
		for (int i = 0; i < pageOrder.size(); i++)
		{
			// clean is false, so the activity is not flagged; each call also clears every cached
			// widget, so updatePage looks them up again in the new views.
			createPage(pageOrder.get(i), false);
		}
		// Because getItemPosition returns POSITION_NONE, the pager drops and rebuilds every item,
		// calling updatePage on each new view.
		adapter.notifyDataSetChanged();
	}

	/** 设置各个页是否可见 */
	public final void setPageVisible(int page, boolean visible)
	{
		// Only ids 0 to 3 are accepted; larger ids are ignored, and negative ids are not checked
		// before the dots array is indexed.
		if (page >= 4)
		{
			return;
		}
		
		if (visible)
		{
			// dots
			if (dots[page].getVisibility() != View.VISIBLE)
			{
				dots[page].setVisibility(View.VISIBLE);
			}
			// pages
			if (pageViews.get(page) == null) // 尚未显示
			{
				// A view already in the map means the page is shown, so a repeated call does not
				// build it again.
				createPage(page, true);
				// 加一个PageID，让adapter可以建立View对象列表
				boolean find = false;
				// 做有序插入
				for (int i = 0; i < pageOrder.size(); i++)
				{
					int second = pageOrder.get(i);
					if (second > page)
					{
						pageOrder.add(i, page);
						find = true;
						break;
					}
					else if (second == page)
					{
						find = true;
						break;
					}
				}
				if (!find)
				{
					pageOrder.add(page);
				}
			}
		}
		else
		{
			// dot
			if (View.GONE != dots[page].getVisibility())
			{
				dots[page].setVisibility(View.GONE);
			}
			// page
			if (pageViews.get(page) != null) // 已显示
			{
				pageViews.remove(page);
				// 必须移除pageOrder，否则刷新时，一旦发现有额外的，就会被重建出来
				for (int i = 0; i < pageOrder.size(); i++)
				{
					// The Integer is unboxed before the comparison, so this matches by value;
					// remove(i) then removes by index, not by value.
					if (pageOrder.get(i) == page)
					{
						pageOrder.remove(i);
						break;
					}
				}
			}
		}
		// Sent in both branches, even when nothing changed, so the pager rebuilds all of its items
		// each time.
		adapter.notifyDataSetChanged();
		
		// 只剩一页时隐藏第一个小点
		if (1 == pageViews.size())
		{
			// Runs after the branches above, so it overrides whatever they set on dot 0.
			dots[0].setVisibility(View.INVISIBLE);
		}
		else
		{
			dots[0].setVisibility(View.VISIBLE);
		}
	}

	/**
	 * @param page
	 * @param clean 为true且不是内存页时通知activity
	 */
	private void createPage(int page, boolean clean)
	{
		// Only setPageVisible passes true; refreshAllPages rebuilds views without flagging the
		// activity.
		if (clean && page != 0)
		{
			activity.setStoragePageAdded(true);
		}
		
		LayoutInflater layoutInflater = activity.getLayoutInflater();
		View newView = null;
		switch (page)
		{
		case 0:
			// btnId 0 means page 0's layout gets no button listener.
			newView = inflatePage(layoutInflater, R.layout.memory_view, 0);
			pageViews.put(page, newView);
			break;

		case 1:
			newView = inflatePage(layoutInflater, R.layout.top_storage, R.id.button_top_storage);
			pageViews.put(page, newView);
			break;

		case 2:
			newView = inflatePage(layoutInflater, R.layout.second_storage, R.id.button_top_storage);
			pageViews.put(page, newView);
			break;

		case 3:
			newView = inflatePage(layoutInflater, R.layout.camera_storage, R.id.button_top_storage);
			pageViews.put(page, newView);
			break;

		default:
			break;
		}
		
		// 强制下次重新查找
		// The ring's thread is stopped here; updatePage starts it again on the view it finds.
		if (surfaceView != null)
		{
			surfaceView.release();
		}
		// Every cache is cleared, whichever page was built; updatePage then looks each widget up
		// again through pageViews.
		surfaceView = null;
		numberView = null;
		usageText = null;

		titleText = null;
		page0Text = null;
		page0Indicator = null;
		page1Text = null;
		page1Indicator = null;
		page2Text = null;
		page2Indicator = null;
	}

	private View inflatePage(LayoutInflater layoutInflater, int resId, int btnId)
	{
		// Inflated without a parent; instantiateItem attaches it to the pager later.
		View page = layoutInflater.inflate(resId, null);
		// Taps on the page body reach onClick as the centre-click case.
		page.setOnClickListener(this);
		if (btnId != 0)
		{
			page.findViewById(btnId).setOnClickListener(this);
		}
		return page;
	}
	
	/** 清理掉仅创建一次的对象，切记外面会移除这些View */
	public final void release()
	{
        // Stops both page-0 widgets and nulls them, so a later updatePage looks up fresh ones.
        if(surfaceView != null)
        {
            surfaceView.release();
            surfaceView = null;
        }

        if(this.numberView != null)
        {
        	this.numberView.release();
        	this.numberView = null;
        }
	}
	
	/** 刷新指定页的图表及文字 */
	final void updatePage(int pageId, boolean force)
	{
		View page = pageViews.get(pageId);
		switch (pageId)
		{
		case 0:
			// The init steps run in this order once per found ring view; createPage releases it
			// and clears the cache, so the next page-0 view gets its own ring and thread.
			if (surfaceView == null)
			{
				// find
				surfaceView = (PercentSurfaceView) page.findViewById(R.id.view_surface);
				// init
			    surfaceView.initSize();
			    surfaceView.initPaint();
			    surfaceView.initBitmap();
			    surfaceView.initShapes();
			    surfaceView.startThread(); // 仅仅启动了线程，绘制还需要手动调用
			}
		    if(this.numberView == null)
		    {
		    	this.numberView = (PercentNumberView) page.findViewById(R.id.view_number);
		    	this.numberView.setVisibility(View.VISIBLE);
		    }

			if (usageText == null)
			{
				usageText = (TextView) page.findViewById(R.id.text_memory_usage);
			}
			
			if (titleText == null)
			{
				// The title is looked up on the activity, not on the page view.
				titleText = (TextView) activity.findViewById(R.id.page_btn0);
				titleText.getPaint().setFakeBoldText(true);
			}
		    
			// 获取数据
			final SizeInfo sdcardInfo = StorageInfoProvider.getSdcardInfo();
			final SizeInfo otginfo = StorageInfoProvider.getOtgInfo();
			final SizeInfo donglesdcardinfo = !StorageInfoProvider.dongleDisabled ? StorageInfoProvider.getDongleSdcardInfo() : null; // dongle上的sdcard
			// 处理
			long sdcardUsed = 0;
			long sdcardTotal = 0;
            // A card reporting zero total is treated as absent and adds nothing.
            if(sdcardInfo != null && 0 != sdcardInfo.total) // exist
            {
            	// Free space up to the low threshold counts as used: with 5 GB free and a 1 GB
            	// threshold, free drops to 4 GB. A missing property gives 0 and changes nothing.
            	// The subtraction writes into the SizeInfo object that the provider returned.
            	final long lowThreshold = android.os.SystemProperties.getLong("sys.memory.threshold.low", 0);
                final long reserved = Math.min(sdcardInfo.free, lowThreshold); // 减去系统预留部分
                sdcardInfo.free -= reserved;
                
                sdcardUsed += sdcardInfo.total - sdcardInfo.free;
                sdcardTotal += sdcardInfo.total;
            }
            long otgUsed = 0, otgTotal = 0;
            if(otginfo != null && 0 != otginfo.total) // exist
            {
            	otgUsed = otginfo.total - otginfo.free;
            	otgTotal = otginfo.total;
            	sdcardTotal += otgTotal;
            	sdcardUsed += otgUsed;
            }
            if(donglesdcardinfo != null && 0 != donglesdcardinfo.total) // exist
            {
            	// The OTG figures are taken back out of the dongle's before adding: a 64 GB dongle
            	// total with a 16 GB OTG total adds 48 GB, and used space is adjusted the same
            	// way.
            	sdcardTotal += donglesdcardinfo.total - otgTotal;
            	sdcardUsed += donglesdcardinfo.total - donglesdcardinfo.free - otgUsed;
            }

            // 总空间不足100时按0%处理
            long percentSdcard = sdcardTotal / 100 > 0 ? sdcardUsed / (sdcardTotal / 100) : 0;

            // The flag is set when any of these five build fields matches its pattern, checked in
            // this order until one does.
            boolean isMIUI2 = false;
            String miuidisplay = Build.DISPLAY;
            if(miuidisplay != null && miuidisplay.toUpperCase().contains("MIUI"))
            {
            	isMIUI2 = true;
            }
            else // 如果没有获得足够的信息，这里还一些规则用来判断
            {
            	String miuiModel = Build.MODEL;
            	if(miuiModel != null && miuiModel.contains("MI-ONE"))
                {
                	isMIUI2 = true;
                }
                else
                {
    				String miuiDevice = Build.DEVICE;
    				if(miuiDevice!=null&&miuiDevice.contains("mione"))
    				{
    					isMIUI2 = true;
    				}
                    else
                    {
                    	String miuiHw = Build.MANUFACTURER;
                    	if(miuiHw!=null&&miuiHw.equalsIgnoreCase("Xiaomi"))
        				{
        					isMIUI2 = true;
        				}
                        else
                        {
                        	String miuiProduct = Build.PRODUCT;
                        	if(miuiProduct!=null&&miuiProduct.contains("mione"))
            				{
            					isMIUI2 = true;
            				}
                        }
                    }
                }
            }

            boolean miui3 = false;
            // The default value is not V5, so an absent property leaves the flag false.
            String miuiversion = SystemProperties.get("ro.miui.ui.version.name","unkonw");
            if(miuiversion.equalsIgnoreCase("V5"))
            {
            	miui3 = true;
            }

            // The second flag counts only when the SystemChecks call also returns true.
            if(isMIUI2 || (miui3 && SystemChecks.usesMiuiSizeStyle())) // MIUI版用另一种格式显示“已使用空间/总空间”
            {
            	usageText.setText(SizeFormatter.formatShort(sdcardUsed) + " / " + SizeFormatter.formatShort(sdcardTotal) + " ");
            }
            else // 非MIUI版则按“#0.0”格式显示
            {
            	usageText.setText(SizeFormatter.format(sdcardUsed, "#0.0") + " / " + SizeFormatter.format(sdcardTotal, "#0.0") + " ");
            }
			
			// percentSdcard is used divided by total/100 in integer arithmetic: 30,000 used of
			// 120,000 gives 30,000 / 1,200 = 25, and a total under 100 gives 0.
			numberView.setMaxValue((int) percentSdcard);
            surfaceView.setPercent((int) percentSdcard);
            break;
			
		case 1: // lion, sdcard2
		{
			// Page id 1 shows stage 0's figures; pages 2 and 3 repeat this layout for stages 1 and
			// 2, each with its own caches and strings.
			if (page0Text == null)
			{
				page0Text = (TextView) page.findViewById(R.id.page0_text);
				
				// logo
				ImageView logo = (ImageView) page.findViewById(R.id.store_logo);
		        String localeString = LocaleUtils.getCurrentLocale();
		        // On this page both locales get the same logo, unlike pages 2 and 3; any other
		        // locale clears the logo.
		        if ("zh_CN".equalsIgnoreCase(localeString) || "zh_TW".equalsIgnoreCase(localeString)) // 中国用户
		        {
		        	logo.setImageResource(R.drawable.a_info_reported_by_jinshan);
		        }
		        else
		        {
		        	logo.setImageDrawable(null);
		        }
			}
			
			if (page0Indicator == null)
			{
				// The indicator is built once per view from four image parts, and init runs before
				// any setPercent.
				IndicatorViews parts = new IndicatorViews();
				parts.percentImage = (ImageView) page.findViewById(R.id.text_view_percent);
				parts.whiteTopImage = (ImageView) page.findViewById(R.id.top_white_image);
				parts.redTopImage = (ImageView) page.findViewById(R.id.top_red_image);
				parts.backgroundImage = (ImageView) page.findViewById(R.id.image_bg);
				
				page0Indicator = new IndicatorController(parts);
				page0Indicator.init();
			}

			Button tipButton = (Button) page.findViewById(R.id.button_top_storage);
			
			PageStats stats = pageStats[0];
			// hasData comes from the engine's last update time and is shared by all stages; before
			// any update the text is hidden and the button shows the other string.
			if (hasData())
			{
				// sizeBytes is cast to int for the format argument.
				String text = activity.getString(R.string.extra_sdcard_text, (int)stats.sizeBytes);
				page0Text.setText(text);
				page0Text.setVisibility(View.VISIBLE);
				tipButton.setText(R.string.viewtips);
			}
			else
			{
				page0Text.setVisibility(View.INVISIBLE);
				tipButton.setText(R.string.remindme);
			}
			// The percent is applied even without data, so the bar shows whatever setPageStats
			// last stored, 0 at start.
			page0Indicator.setPercent((int) stats.percent);
			break;
		}
		case 2:	// tiger, sdcard3
		{
			if (page1Text == null)
			{
				page1Text = (TextView) page.findViewById(R.id.page0_text);
				// logo
				ImageView logo = (ImageView) page.findViewById(R.id.store_logo);
		        String localeString = LocaleUtils.getCurrentLocale();
		        if ("zh_CN".equalsIgnoreCase(localeString))
		        {
		        	logo.setImageResource(R.drawable.b_info_reported_by_jinshan);
		        }
		        else if ("zh_TW".equalsIgnoreCase(localeString))
		        {
		        	logo.setImageResource(R.drawable.b_info_reported_by_jinshan_tw);
		        }
		        else
		        {
		        	logo.setImageDrawable(null);
		        }
			}
			
			if (page1Indicator == null)
			{
				IndicatorViews indicatorParts = new IndicatorViews();
				indicatorParts.percentImage = (ImageView) page.findViewById(R.id.text_view_percent);
				indicatorParts.whiteTopImage = (ImageView) page.findViewById(R.id.top_white_image);
				indicatorParts.redTopImage = (ImageView) page.findViewById(R.id.top_red_image);
				indicatorParts.backgroundImage = (ImageView) page.findViewById(R.id.image_bg);
				
				page1Indicator = new IndicatorController(indicatorParts);
				page1Indicator.init();
			}
			
			Button tipButton = (Button) page.findViewById(R.id.button_top_storage);
			
			PageStats stats = pageStats[1];
			if (hasData())
			{
				String text = activity.getString(R.string.extra_sdcard_text1, (int)stats.sizeBytes);
				page1Text.setText(text);
				page1Text.setVisibility(View.VISIBLE);
				tipButton.setText(R.string.view_ext_card_tips);
			}
			else
			{
				page1Text.setVisibility(View.INVISIBLE);
				tipButton.setText(R.string.rm_ext_card);
			}
			page1Indicator.setPercent((int) stats.percent);
			break;
		}
		case 3: // ocelot, otg
		{
			if (page2Text == null)
			{
				page2Text = (TextView) page.findViewById(R.id.page0_text);
				// logo
				ImageView logo = (ImageView) page.findViewById(R.id.store_logo);
		        String localeString = LocaleUtils.getCurrentLocale();
		        if ("zh_CN".equalsIgnoreCase(localeString))
		        {
		        	logo.setImageResource(R.drawable.c_info_reported_by_jinshan);
		        }
		        else if ("zh_TW".equalsIgnoreCase(localeString))
		        {
		        	logo.setImageResource(R.drawable.c_info_reported_by_jinshan_tw);
		        }
		        else
		        {
		        	logo.setImageDrawable(null);
		        }
			}

			if (page2Indicator == null)
			{
				IndicatorViews page2Parts = new IndicatorViews();
				page2Parts.percentImage = (ImageView) page.findViewById(R.id.text_view_percent);
				page2Parts.whiteTopImage = (ImageView) page.findViewById(R.id.top_white_image);
				page2Parts.redTopImage = (ImageView) page.findViewById(R.id.top_red_image);
				page2Parts.backgroundImage = (ImageView) page.findViewById(R.id.image_bg);
				
				page2Indicator = new IndicatorController(page2Parts);
				page2Indicator.init();
			}
			
			Button tipButton = (Button) page.findViewById(R.id.button_top_storage);
			PageStats stats = pageStats[2];
			if (hasData())
			{
				String text = activity.getString(R.string.extra_sdcard_text2, (int)stats.sizeBytes);
				page2Text.setText(text);
				page2Text.setVisibility(View.VISIBLE);
				tipButton.setText(R.string.viewusbtips);
			}
			else
			{
				page2Text.setVisibility(View.INVISIBLE);
				tipButton.setText(R.string.rm_usb_device);
			}
			page2Indicator.setPercent((int) stats.percent);
			break;
		}
		default:
			break;					
		}

		// instantiateItem passes false, so building a page never starts its animation; selection
		// or reloadCurrentPage does.
		if(force)
		{
			onPageShown(pageId);
		}
	}

	/** 供其他startAnimation()调用 */
	final void onPageShown(int pageId)
	{
		// Each widget is null-checked because createPage may have cleared a cache that updatePage
		// has not yet refilled.
		switch (pageId)
		{
		case 0:
			if (numberView != null)
				numberView.startAnimation();

			if (surfaceView != null)
				surfaceView.startAnimation();
			break;
			
		case 1:
			if (page0Indicator != null)
				page0Indicator.startAnimation();
			break;
		case 2:
			if (page1Indicator != null)
				page1Indicator.startAnimation();
			break;
		case 3:
			if (page2Indicator != null)
				page2Indicator.startAnimation();
			break;
		default:
			break;
		}
	}

	/**
	 * True once the engine has recorded any update time.
	 */
	private static boolean hasData()
	{
		// 检查是否已有数据
		return EngineManager.getLastUpdateTime() > 0;
	}

	/**
	 * Stores the stage's figures and shows page id page + 1 when percent is positive, otherwise
	 * hides it. The page is not drawn here; the notifyDataSetChanged in setPageVisible makes the
	 * pager rebuild it, and updatePage then reads pageStats.
	 */
	void setPageStats(int page, long percent, long sizeBytes)
	{
		// A stage outside 0 to 2 fails on this array index before the mapping below is reached.
		pageStats[page].percent = percent;
		pageStats[page].sizeBytes = sizeBytes;
		
		int pageInt = 0;
		switch (page)
		{
		case 0:
			pageInt = 1;
			break;
		case 1:
			pageInt = 2;
			break;
		case 2:
			pageInt = 3;
			break;
		}
		
		if (percent > 0)
		{
			setPageVisible(pageInt, true);
		}
		else
		{
			setPageVisible(pageInt, false);
			
			// If the hidden page was the selected one, the pager moves to position 0, the lowest
			// page id still shown.
			if (currentPage == pageInt)
			{
				pager.setCurrentItem(0);
			}
		}
	}

	@Override
	public final void onClick(View view)
	{
		// Both cases bump their own counter and then report the totals.
		switch (view.getId())
		{
		// A page root has no id of its own.
		case View.NO_ID: // 整页
			HomepageClickStat.getInstance().incrementCentreClicks();
			HomepageClickStat.getInstance().reportHomepageClicks();
			break;

		case R.id.button_top_storage: // 按钮
			HomepageClickStat.getInstance().incrementTooltipClicks();
			HomepageClickStat.getInstance().reportHomepageClicks();
			break;

		default:
			break;
		}
	}
}
