/*
 * Lays ad images round a circle and turns them with a drag. mStartAngle fixes every item's place,
 * and onLayout derives each child's position from it. dispatchTouchEvent adds the finger's angle
 * change during a drag and calls requestLayout. On release, snap rounds mStartAngle so the nearest
 * item sits at the top and reports a change of selection. A tap without a drag instead hit-tests
 * the children and reports a click.
 */
package com.lanveria.boyaaad.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanveria.boyaaad.Entity.AdEntity;
import com.lanveria.boyaaad.image.ImageLoader;
import com.lanveria.boyaaad.util.ResourceUtil;
import com.lanveria.boyaaad.util.ScreenAdapterUtil;

import java.util.List;

/**
 * Square menu that lays one ad image per item round a circle; a drag turns it, and on release the
 * nearest item snaps to the selected place at the top.
 */
public class CircleMenuLayout extends ViewGroup {
	/** Angle of the selected place, in degrees (screen coordinates: -90 is the top). */
	private static final double SELECTED_ANGLE = -90;
	/** Item side as a fraction of the radius. */
	private static final float ITEM_FRACTION = 0.5f;

	/** Angle of item 0's centre; item i stands at mStartAngle + i * 360 / count. */
	private double mStartAngle = SELECTED_ANGLE;
	/**
	 * Index of the item at the top; changed only by setMenuAdapter and snap.
	 */
	private int mSelected = 0;
	private OnMenuItemClickListener mListener;
	/**
	 * The down point decides whether the touch slop is passed; the last point feeds the per-move
	 * angle change.
	 */
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mMoved;
	private final int mTouchSlop;

	public CircleMenuLayout(Context context) {
		this(context, null);
	}

	public CircleMenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Adds one lanveria_ad_sector_menu_item per ad and puts item 0 at the selected place. */
	public void setMenuAdapter(List<AdEntity> list) {
		Context ctx = getContext();
		LayoutInflater inflater = LayoutInflater.from(ctx);
		for (AdEntity ad : list) {
			// Children keep the order of the list, so a child's index is its ad's index.
			View item = inflater.inflate(ResourceUtil.getLayoutId(ctx, "lanveria_ad_sector_menu_item"), this, false);
			ImageView iv = (ImageView) item.findViewById(ResourceUtil.getId(ctx, "lanveria_id_circle_menu_item_image"));
			String url = ScreenAdapterUtil.getImageUrl(ad);
			// The placeholder drawable shows until the image arrives.
			ImageLoader.getInstance().load(url, iv, ResourceUtil.getDrawableId(ctx, "lanveria_ad_act_bg"));
			addView(item);
		}
		mStartAngle = SELECTED_ANGLE;
		mSelected = 0;
		requestLayout();
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Square: the smaller of the offered sizes; the screen's smaller side when unconstrained.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int def = Math.min(dm.widthPixels, dm.heightPixels);
		int size = Math.min(resolveSize(def, widthMeasureSpec), resolveSize(def, heightMeasureSpec));
		setMeasuredDimension(size, size);
		// Items get half the radius as their side: a size of 800 gives radius 400 and items of 200
		// px.
		int itemSpec = MeasureSpec.makeMeasureSpec((int) (size / 2f * ITEM_FRACTION), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(itemSpec, itemSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		float cx = (r - l) / 2f, cy = (b - t) / 2f;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			int s = child.getMeasuredWidth();
			// The item touches the rim: its centre is half an item inside the radius.
			float dist = Math.min(cx, cy) - s / 2f;
			// With 4 items and start -90, items stand at -90, 0, 90 and 180 degrees: top, right,
			// bottom, left, since screen y grows downward.
			double a = Math.toRadians(mStartAngle + i * 360.0 / count);
			int left = Math.round(cx + dist * (float) Math.cos(a) - s / 2f);
			int top = Math.round(cy + dist * (float) Math.sin(a) - s / 2f);
			child.layout(left, top, left + s, top + s);
		}
	}

	/** Handles every touch itself: a drag turns the circle, a tap clicks the item under it. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Coordinates are relative to this view, the same space as the children's bounds tested
		// below.
		float x = ev.getX(), y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			mMoved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Until the finger moves past the slop the gesture stays a tap, so small jitter never
			// rotates.
			if (!mMoved && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
				mMoved = true;
			}
			if (mMoved) {
				// Only the normalized change is added, so crossing the atan2 seam does not jump:
				// from 179 to -179 the raw -358 becomes 2.
				mStartAngle += normalize(angleOf(x, y) - angleOf(mLastX, mLastY));
				mLastX = x;
				mLastY = y;
				requestLayout();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mMoved) {
				snap();
			} else {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					// Hit test against the children's laid-out bounds; the first match wins.
					if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
						if (mListener != null) {
							mListener.itemClick(child, i);
						}
						break;
					}
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mMoved) {
				snap();
			}
			break;
		}
		// Always consuming means children never receive touches, so clicks come only through the
		// listener.
		return true;
	}

	/** Turns the nearest item onto the selected place and reports it when it is a new one. */
	private void snap() {
		int count = getChildCount();
		int nearest = 0;
		// 360 exceeds any normalized difference, so the first item always replaces it.
		double best = 360;
		for (int i = 0; i < count; i++) {
			// Signed turn that would bring item i to the top: with 4 items and start -60, item 0
			// needs -30 and item 3, at 210, needs 60, so item 0 is chosen.
			double diff = normalize(SELECTED_ANGLE - (mStartAngle + i * 360.0 / count));
			if (Math.abs(diff) < Math.abs(best)) {
				best = diff;
				nearest = i;
			}
		}
		// Normalizing keeps mStartAngle within (-180, 180] however far it was dragged.
		mStartAngle = normalize(mStartAngle + best);
		requestLayout();
		// itemSelected fires only when the top item changes, not on every snap.
		if (nearest != mSelected) {
			mSelected = nearest;
			if (mListener != null) {
				mListener.itemSelected(getChildAt(nearest), nearest);
			}
		}
	}

	/** Angle in degrees of a point round the centre. */
	private double angleOf(float x, float y) {
		// Uses the view's current size, so the centre matches the one onLayout used.
		return Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
	}

	/** Brings an angle into (-180, 180]. */
	private static double normalize(double a) {
		// Java's % keeps the sign of the dividend: -450 gives -90, and 540 gives 180, which is
		// kept.
		a %= 360;
		if (a > 180) {
			a -= 360;
		} else if (a <= -180) {
			a += 360;
		}
		return a;
	}

	/**
	 * itemClick comes from a tap on a child, itemSelected after a snap that moved a new item to
	 * the top.
	 */
	public interface OnMenuItemClickListener {
		void itemClick(View view, int pos);

		void itemSelected(View view, int pos);
	}
}
