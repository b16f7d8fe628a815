package de.solnebex.appear2media.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

/**
 * Custom Horizontal ScrollView
 * <p/>
 * Horizontal scrolling like a ViewPager
 */
public class CustomHorizontalScrollView extends HorizontalScrollView implements View.OnTouchListener, GestureDetector.OnGestureListener {

	private GestureDetector gestureDetector;

	/**
	 * While this is true, onFling returns false at once. Nothing in this class changes it, so
	 * paging happens only on finger release in onTouch.
	 */
	private boolean flingDisable = true;

	private int scrollTo = 0;

	public int maxItem = 0;

	// Page index
	private int activeItem = 0;
	private float prevScrollX = 0;
	/**
	 * Marks the first MOVE of a gesture, whose raw X is kept in prevScrollX. ACTION_DOWN sets it
	 * back to true for each gesture, also after one that was cancelled.
	 */
	private boolean start = true;

	private float currentScrollX;

	public int itemWidth = 0;

	private final static int SWIPE_MIN_DISTANCE = 5;
	private final static int SWIPE_THRESHOLD_VELOCITY = 300;
	private static final int SWIPE_PAGE_ON_FACTOR = 10;

	public CustomHorizontalScrollView(Context context) {
		super(context);
		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		init(1, 400);
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(1, 400);
	}

	/**
	 * this(context) has already run init(1, 400). This call overwrites those defaults.
	 */
	public CustomHorizontalScrollView(Context context, int maxItem, int itemWidth) {
		this(context);
		init(maxItem, itemWidth);

	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init(1, 400);
	}

	/**
	 * @param maxItem Number of Items in the HorizontalScrollView
	 */
	private void init(int maxItem, int itemWidth) {

		this.maxItem = maxItem;
		this.itemWidth = itemWidth;

		// The detector sees each event first. onTouch does its own paging only when the detector
		// returns false.
		gestureDetector = new GestureDetector(this); // this를 넣어줌으로써 gesture 이벤트 생성시 리스너를 실행해 줌.
		setOnTouchListener(this);
	}

	// This method is used to perform the action on Touch.
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (gestureDetector.onTouchEvent(event)) { // event를 gestureDetector를 이용해서 처리한다.
			return true;
		} else {
			boolean returnValue = false;
			// Raw screen X is used, so the measurement does not shift while the content scrolls.
			final int x = (int) event.getRawX();
			switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					// a gesture without a move (a tap) measures from here
					prevScrollX = x;
					start = true;
					break;
				case MotionEvent.ACTION_MOVE:
					if (start) {
						prevScrollX = x;
						start = false;
					}
					break;
				case MotionEvent.ACTION_UP:
					start = true;
					currentScrollX = x;
					// A swipe must exceed a tenth of a page, e.g. 400 / 10 = 40 px. The division
					// is integer, so an itemWidth below 10 gives 0 and any movement changes the
					// page.
					int distanceFactor = itemWidth / SWIPE_PAGE_ON_FACTOR;
					// The finger moved left (X decreased), so go to the next page. A move right
					// goes back, and a short move snaps to the current page.
					if (prevScrollX - currentScrollX > distanceFactor) {
						scrollToColumn(activeItem + 1);
					} else if (currentScrollX - prevScrollX > distanceFactor) {
						scrollToColumn(activeItem - 1);
					} else {
						scrollToColumn(activeItem);
					}
					returnValue = true;
					break;
				case MotionEvent.ACTION_CANCEL:
					break;
				default:
					break;
			}

			// Returning false for moves lets HorizontalScrollView handle them, so the content
			// follows the finger. UP returns true because the snap has already been started.
			return returnValue; // false가 리턴될 경우 Touchlistner를 계속 쓸 수 있음.
		}

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
												 float velocityX, float velocityY)
	{
		if(flingDisable)
			return false;

		float d = getResources().getDisplayMetrics().density;
		// velocityX is in px/s, so dividing by density gives dp/s. Pages to jump = round(dp/s /
		// 300 * 0.4), e.g. 1500 dp/s gives 5 * 0.4 = 2 pages.
		int max = Math.round((Math.abs(velocityX / d) / SWIPE_THRESHOLD_VELOCITY) * 0.4f);

		if ((velocityX < 0) && (Math.abs(velocityX/d) > SWIPE_THRESHOLD_VELOCITY)) {
			scrollToColumn(activeItem + max);
			return true;
		} else if ((velocityX > 0) && (Math.abs(velocityX/d) > SWIPE_THRESHOLD_VELOCITY)) {
			scrollToColumn(activeItem - max);
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Clamps to 0..maxItem-1. maxItem must be at least 1, otherwise the column ends at -1.
	 */
	private void scrollToColumn(int column) {
		if (column < 0)
			column = 0;
		if (column >= this.maxItem)
			column = this.maxItem - 1;
		System.out.println("horizontal : " + activeItem);
		activeItem = column;

		// Page offset in px, e.g. column 3 with itemWidth 400 scrolls to 1200.
		scrollTo = column * this.itemWidth;

		smoothScrollTo(scrollTo, 0);

		invalidate();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
													float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
