/*
 * Image view that darkens its drawable while pressed and fires a click only if the finger lifts
 * without having left the view. ACTION_DOWN applies the tint and records the view's bounds.
 * ACTION_MOVE removes the tint and marks the press as cancelled once the touch leaves those
 * bounds. ACTION_UP and ACTION_CANCEL clear the tint.
 */
package com.meltador.app.libs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ClickEffectImageView extends ImageView {
	boolean m_bOutOf = false;
	private Rect rect;
	boolean bTouch = true;
	
	public ClickEffectImageView(Context context) {
		super(context);
	}

	public ClickEffectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The click sound is turned off only when the view is inflated from XML.
		this.setSoundEffectsEnabled(false);
	}
	
	public void setTouchable(boolean bEnable) {
		
		bTouch = bEnable;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// A disabled view, or one with no drawable, declines the event so it goes on to the
		// parent.
		if (bTouch == false) {
			return false;
		}
		
		Drawable currentDrawable = getDrawable();
		
		if (currentDrawable == null) {
			return false;			
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			getDrawable().setColorFilter(0x30000000, PorterDuff.Mode.SRC_ATOP);
			invalidate();
			// These bounds are in parent coordinates, so ACTION_MOVE adds getLeft and getTop to
			// the local touch point before testing it.
			rect = new Rect(getLeft(), getTop(), getRight(), getBottom());
			m_bOutOf = false;
			return true;
		}
		case MotionEvent.ACTION_MOVE: {
			// Once the finger has left the view, further moves are not consumed
			if (m_bOutOf == false) {
				int x = getLeft() + (int) event.getX();
				int y = getTop() + (int) event.getY();
				if (rect.contains(x, y) == false) {
					getDrawable().clearColorFilter();
					invalidate();
					m_bOutOf = true;
				}
				return true;
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			getDrawable().clearColorFilter();
			invalidate();
			if (m_bOutOf == false) {
				performClick();
			}
			return true;
		}
		case MotionEvent.ACTION_CANCEL: {
			getDrawable().clearColorFilter();
			invalidate();
			return true;
		}
		}
		return false;
	}
}
