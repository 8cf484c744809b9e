/*
 * Horizontally scrolling row of tabs kept in step with a ViewPager. setViewPager hooks a relay
 * listener into the pager and builds one clickable tab per adapter page. The tab kind depends on
 * which provider interface the adapter implements: image-only, icon plus title, or plain text.
 * Pager scroll callbacks update currentPosition and positionOffset. onDraw uses those fields to
 * slide the indicator line between neighbouring tabs, and scrollToChild uses them to keep the
 * active tab in view and mark it selected. The selected index survives state saving through
 * SavedState.
 */
package com.drarivik.backupmaster.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.ResIds;
import com.drarivik.backupmaster.ui.util.DisplayUtil;

import java.util.Locale;

public class PagerSlidingTabStrip extends HorizontalScrollView {

	private static final int[] TEXT_ATTRS = new int[]{
		android.R.attr.textSize,
		android.R.attr.textColor, 
		android.R.attr.textStyle };

	/**
	 * The single listener set on the pager; it writes the position fields below, which onDraw and
	 * scrollToChild then read.
	 */
	private final PageChangeRelay pageRelay = new PageChangeRelay();

	/**
	 * Set by addTabs from the adapter count; every loop over tabsContainer children uses it as its
	 * bound, so it must match the number of child views.
	 */
	int tabCount;
	int currentPosition = 0;
	/**
	 * Fraction the pager has moved from currentPosition toward the next page, as reported by
	 * onPageScrolled; 0 when the pager is settled.
	 */
	float positionOffset = 0;

	private Paint indicatorPaint; // 标题栏底部细线画笔
	private Paint dividerPaint; // 分隔竖线画笔
	private Paint underlinePaint; // 水平分割线

	/**
	 * Marks that onMeasure has already decided tab widths; addTabs resets it so a new set of tabs
	 * is measured afresh.
	 */
	private boolean layoutDone = false;

	private int indicatorColor = 0xFF666666;
	private int dividerColor = 0x1A000000;
	private int underlineColor = 0x1A000000;

	private float indicatorScale = 1.0f;

	private boolean expandTabs = false;
	private boolean textAllCaps = false;

	/**
	 * Pixels left visible before the active tab when scrolling; starts in dip and is converted in
	 * the constructor.
	 */
	int scrollOffset = 52;
	private int indicatorHeight = 6; // 标题栏底部的细线条高度
	private int underlineHeight = 1; // 水平分割线高度
	private int dividerPadding = 12;
	private int tabPadding = 24;
	private int dividerWidth = 1;

	private boolean autoFitTabs = false;
	private Typeface tabTypeface = null;
	private int tabTypefaceStyle = Typeface.NORMAL;

	/**
	 * Last x passed to scrollTo, so repeated calls for the same spot do nothing.
	 */
	int lastScrollX = 0;

	private int tabBackgroundResId = R.drawable.pager_sliding_tab_strip__s_tab_background;

	private Locale currentLocale;

	LinearLayout tabsContainer;
	ViewPager pager;

	private LinearLayout.LayoutParams defaultTabParams;
	/**
	 * Width 0 with weight 1 makes the container split its width evenly among tabs that use these
	 * params.
	 */
	private LinearLayout.LayoutParams expandedTabParams;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The fill-viewport setting stretches the tab container to at least the strip's width.
		// setWillNotDraw(false) is needed because onDraw paints the underline and indicator.
		setFillViewport(true);
		setWillNotDraw(false);

		this.tabsContainer = new LinearLayout(context);
		this.tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		this.tabsContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.addView(this.tabsContainer);
		
		// Converts the dip defaults to pixels, e.g. at density 2.0 the 6 dip indicator becomes 12
		// px and the 52 dip scroll offset 104 px. This runs before the attributes are read so that
		// XML dimensions, which arrive already in pixels, replace the converted defaults rather
		// than being converted twice.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		this.scrollOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrollOffset, dm);
		this.indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, indicatorHeight, dm);
		this.underlineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, underlineHeight, dm);
		this.dividerPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dividerPadding, dm);
		this.tabPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tabPadding, dm);
		this.dividerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dividerWidth, dm);

		context.obtainStyledAttributes(attrs, TEXT_ATTRS).recycle();

		// Attributes are read by position in the ResIds.pagerSlidingTabStrip array, so the indices
		// here must follow that array's order.
		TypedArray a = context.obtainStyledAttributes(attrs, ResIds.pagerSlidingTabStrip);

		this.indicatorColor = a.getColor(0, this.indicatorColor);
		this.dividerColor = a.getColor(1, this.dividerColor);
		this.indicatorScale = a.getFloat(11, this.indicatorScale);
		this.underlineColor = a.getColor(2, this.underlineColor);
		this.indicatorHeight = a.getDimensionPixelSize(3, this.indicatorHeight);
		this.underlineHeight = a.getDimensionPixelSize(4, this.underlineHeight);
		this.dividerPadding = a.getDimensionPixelSize(5, this.dividerPadding);
		this.tabPadding = a.getDimensionPixelSize(6, this.tabPadding);
		this.tabBackgroundResId = a.getResourceId(8, this.tabBackgroundResId);
		this.expandTabs = a.getBoolean(9, this.expandTabs);
		this.scrollOffset = a.getDimensionPixelSize(7, this.scrollOffset);
		this.textAllCaps = a.getBoolean(10, this.textAllCaps);

		a.recycle();

		this.indicatorPaint = new Paint();
		this.indicatorPaint.setAntiAlias(true);
		this.indicatorPaint.setStyle(Paint.Style.STROKE);
		// With stroke style, drawLine gives a bar as thick as the indicator height.
		this.indicatorPaint.setStrokeWidth(this.indicatorHeight);

		this.dividerPaint = new Paint();
		this.dividerPaint.setAntiAlias(true);
		this.dividerPaint.setStrokeWidth(this.dividerWidth);

		this.underlinePaint = new Paint();
		this.underlinePaint.setColor(this.underlineColor);
		this.underlinePaint.setStrokeWidth(this.underlineHeight);
		this.underlinePaint.setStyle(Paint.Style.STROKE);

		this.defaultTabParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		this.expandedTabParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);

		if (this.currentLocale == null) {
			this.currentLocale = getResources().getConfiguration().locale;
		}
	}

	/**
	 * The pager must already have an adapter. Its page-change listener is replaced by the relay,
	 * so other code should listen through setOnPageChangeListener instead.
	 */
	public final void setViewPager(ViewPager pager) {
		this.pager = pager;

		if (pager.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}

		pager.setOnPageChangeListener(this.pageRelay);
		addTabs();
	}

	/**
	 * Optional listener that gets every pager event after the strip has handled it; null means
	 * none.
	 */
	public ViewPager.OnPageChangeListener pageChangeListener;
	public final void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	/**
	 * Rebuilds all tab views from the adapter; clicking tab i sets the pager to page i, which then
	 * drives the relay. The layout listener added at the end scrolls to the pager's current page
	 * once the new tabs have real positions.
	 */
	private void addTabs() {

		this.tabsContainer.removeAllViews();

		this.tabCount = this.pager.getAdapter().getCount();

		for (int i = 0; i < tabCount; i++) {
			// A final copy per iteration, so each click listener captures its own page index.
			final int tabIndex = i;

			// IconOnlyProvider is checked first, so an adapter implementing both interfaces gets
			// image-only tabs, all showing the same icon id.
			if (this.pager.getAdapter() instanceof IconOnlyProvider) {
				int resId = ((IconOnlyProvider) this.pager.getAdapter()).getIconResId();

				ImageButton tab = new ImageButton(getContext());
				tab.setFocusable(true);

				tab.setImageResource(resId);
				tab.setOnClickListener(new OnClickListener() {
					@Override
					public final void onClick(View v) {
						pager.setCurrentItem(tabIndex);
					}
				});
				this.tabsContainer.addView(tab);

			} else if (this.pager.getAdapter() instanceof TitledIconProvider) {
				// getPageTitle must not return null here, or toString throws.
				String title = this.pager.getAdapter().getPageTitle(i).toString();
				int resId = ((TitledIconProvider) this.pager.getAdapter()).getIconResId();

				RelativeLayout tab = (RelativeLayout) inflate(getContext(), R.layout.pager_sliding_tab_strip__tab_icon, null);

				ImageView imgView = (ImageView) tab.findViewById(R.id.icon);
				imgView.setImageResource(resId);
				imgView.setVisibility(View.VISIBLE);
				TextView textView = (TextView) tab.findViewById(R.id.title);
				textView.setText(title);
				textView.setGravity(Gravity.CENTER);
				textView.setSingleLine();

				tab.setFocusable(true);
				tab.setOnClickListener(new OnClickListener() {
					@Override
					public final void onClick(View v) {
						pager.setCurrentItem(tabIndex);
					}
				});
				this.tabsContainer.addView(tab);

			} else {
				String title = this.pager.getAdapter().getPageTitle(i).toString();

				TextView tab = new TextView(getContext());
				tab.setText(title);
				tab.setFocusable(true);
				tab.setGravity(Gravity.CENTER);
				tab.setSingleLine();
				tab.setTextColor(getResources().getColorStateList(R.color.text_color_tab_selector));
				tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);

				tab.setOnClickListener(new OnClickListener() {
					@Override
					public final void onClick(View v) {
						pager.setCurrentItem(tabIndex);
					}
				});
				this.tabsContainer.addView(tab);
			}
		}

		updateTabStyles();

		this.layoutDone = false;

		this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public final void onGlobalLayout() {
				// Removed first so the scroll to the current page happens only once per rebuild.
				getViewTreeObserver().removeGlobalOnLayoutListener(this);

				currentPosition = pager.getCurrentItem();
				scrollToChild(currentPosition, 0);
			}
		});
	}

	/**
	 * Gives every tab the default params and background. Padding is zero in expand mode, so
	 * weights alone decide width.
	 */
	private void updateTabStyles() {

		for (int i = 0; i < this.tabCount; i++) {

			View v = this.tabsContainer.getChildAt(i);

			v.setLayoutParams(this.defaultTabParams);
			v.setBackgroundResource(this.tabBackgroundResId);

			if (this.expandTabs) {
				v.setPadding(0, 0, 0, 0);
			} else {
				v.setPadding(this.tabPadding, 0, this.tabPadding, 0);
			}

			// ImageButton tabs have no text, so only text and icon-with-title tabs get the
			// typeface and caps handling.
			if (v instanceof TextView || v instanceof RelativeLayout) {
				
				TextView tab;
				if (v instanceof TextView) {
					tab = (TextView) v;
				} else {
					tab = (TextView) v.findViewById(R.id.title);
				}

				tab.setTypeface(this.tabTypeface, this.tabTypefaceStyle);

				if (this.textAllCaps) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						tab.setAllCaps(true);
					} else {
						// setAllCaps is unavailable below API 14, so there the stored text itself
						// is upper-cased using the captured locale.
						tab.setText(tab.getText().toString().toUpperCase(this.currentLocale));
					}
				}

			}
		}
	}

	/**
	 * Runs the normal measure first so child widths are known. In expand mode with a bounded
	 * width, tabs that fit side by side are switched once to equal weights, while tabs that
	 * overflow keep their natural widths and the strip scrolls. For example, three 100 px tabs
	 * total 300: in a 400 px strip they become about 133 px each, and in a 250 px strip they stay
	 * 100 px.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (!this.expandTabs) {

			int screenWidth = getMeasuredWidth();

			if (this.autoFitTabs && screenWidth > 0 && !this.layoutDone) {
				int tabsTotalWidth = 0;

				for (int i = 0; i < this.tabCount; i++) {
					if (i < (this.tabCount - 1)) {
						tabsTotalWidth += this.tabsContainer.getChildAt(i).getMeasuredWidth();
					}
				}

				if (tabsTotalWidth <= screenWidth) {
					int extraWidth = screenWidth - tabsTotalWidth - DisplayUtil.dipToPx(getContext(), 45.0f);
					if (extraWidth > 0) {
						this.tabPadding = extraWidth / 6;

						for (int i = 0; i < this.tabCount; i++) {
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( this.tabsContainer.getChildAt(i).getMeasuredWidth() + (this.tabPadding * 2), LayoutParams.MATCH_PARENT);
							this.tabsContainer.getChildAt(i).setLayoutParams(params);
						}
					}
				}

				this.layoutDone = true;
			}

		} else if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			final int myWidth = getMeasuredWidth();

			int childWidth = 0;
			for (int i = 0; i < this.tabCount; i++) {
				childWidth += this.tabsContainer.getChildAt(i).getMeasuredWidth();
			}

			// The size checks skip passes made before children are measured, so layoutDone is only
			// set once a real decision has been made.
			if (!this.layoutDone && childWidth > 0 && myWidth > 0) {

				if (childWidth <= myWidth) {
					for (int i = 0; i < this.tabCount; i++) {
						this.tabsContainer.getChildAt(i).setLayoutParams(this.expandedTabParams);
					}
				}

				this.layoutDone = true;
			}
		}
	}

	/**
	 * Draws the full-width underline and the indicator along the bottom edge. While the pager is
	 * between pages, both ends of the indicator are blended linearly toward the next tab. With the
	 * current tab at 0–100, the next at 100–250 and an offset of 0.4, the indicator spans 40 to
	 * 160.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// With no tabs, getChildAt would return null, so drawing stops here.
		if (isInEditMode() || this.tabCount == 0)
			return;

		final int height = getHeight();
		indicatorPaint.setColor(indicatorColor);
		
		//绘制标签下的细线
		View currentTab = this.tabsContainer.getChildAt(this.currentPosition);
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();

		// The last tab has no neighbour to blend toward.
		if (this.positionOffset > 0.0f && this.currentPosition < (this.tabCount - 1)) {

			View nextTab = this.tabsContainer.getChildAt(this.currentPosition + 1);
			final float nextTabLeft = nextTab.getLeft();
			final float nextTabRight = nextTab.getRight();

			lineLeft = (this.positionOffset * nextTabLeft + (1.0f - this.positionOffset) * lineLeft);
			lineRight = (this.positionOffset * nextTabRight + (1.0f - this.positionOffset) * lineRight);
		}

		if (this.indicatorScale > 1.f || this.indicatorScale < 0.f) {
			this.indicatorScale = 1f;
		}
		
		//标签下的横线，全屏宽度
		if (this.underlineHeight > 0)
			canvas.drawLine(0, height, this.tabsContainer.getWidth(), height, underlinePaint);
		
		canvas.drawLine(lineLeft, height, lineRight, height, indicatorPaint);
	}

	/**
	 * A height of 0 makes onDraw skip the underline.
	 */
	public final void hideUnderline() {
		this.underlineHeight = 0;
		invalidate();
	}

	/**
	 * Scrolls so the tab at position, plus a pixel offset into it, sits scrollOffset px from the
	 * left edge, then marks only that tab selected. For example, a tab at left 300 with offset 40
	 * and scrollOffset 104 gives scrollX 236. Position 0 with offset 0 subtracts nothing and
	 * scrolls to 0.
	 */
	private void scrollToChild(int position, int offset) {

		// Pager callbacks and the layout listener can arrive with an empty adapter.
		if (this.tabCount == 0) {
			return;
		}

		int newScrollX = this.tabsContainer.getChildAt(position).getLeft() + offset;

		if (position > 0 || offset > 0) {
			newScrollX -= this.scrollOffset;
		}

		if (newScrollX != this.lastScrollX) {
			this.lastScrollX = newScrollX;
			scrollTo(newScrollX, 0);
		}

		for (int i = 0; i < this.tabCount; i++) {
			this.tabsContainer.getChildAt(i).setSelected(i == position);
		}
	}

	/**
	 * Requests a new measure so onMeasure can spread the tabs by weight.
	 */
	public final void setShouldExpand() {
		this.expandTabs = true;
		requestLayout();
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Assumes the state was produced by onSaveInstanceState below. Only the index is restored,
		// and onDraw reads it on the next pass.
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		this.currentPosition = savedState.scrollPosition;
		requestLayout();
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState savedState = new SavedState(superState);
		savedState.scrollPosition = this.currentPosition;
		return savedState;
	}

	/** Adapters whose tabs show only an image; every tab gets the same icon. */
	public interface IconOnlyProvider {
		int getIconResId();
	}

	/** Adapters whose tabs show an icon above the page title. */
	public interface TitledIconProvider {
		int getIconResId();
	}

	/**
	 * Set on the pager in setViewPager. Moves the indicator and the scroll position with the pager,
	 * then passes each event on to the listener given to setOnPageChangeListener.
	 */
	private class PageChangeRelay implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {
			currentPosition = position;
			positionOffset = offset;

			scrollToChild(position, (int) (offset * tabsContainer.getChildAt(position).getWidth()));
			invalidate();

			if (pageChangeListener != null) {
				pageChangeListener.onPageScrolled(position, offset, offsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// When motion stops, snaps to the pager's current item with no offset, which also
			// settles which tab is selected.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				scrollToChild(pager.getCurrentItem(), 0);
			}

			if (pageChangeListener != null) {
				pageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			if (pageChangeListener != null) {
				pageChangeListener.onPageSelected(position);
			}
		}
	}

	/**
	 * Parcels the selected tab index after the view's base state; the read in the Parcel
	 * constructor must match the order of writeToParcel.
	 */
	private static class SavedState extends BaseSavedState {
		int scrollPosition;

		public SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			this.scrollPosition = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(this.scrollPosition);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public final SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public final SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
