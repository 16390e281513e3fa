package com.obnotra.apps.localledge.common;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Movement method for an editable EditText: the cursor and selection behave as usual, and a tap
 * released over a link runs the link.
 */
public class MyMovementMethod extends ArrowKeyMovementMethod {
	private static MyMovementMethod instance;

	public static MovementMethod getInstance() {
		if (instance == null) {
			instance = new MyMovementMethod();
		}
		return instance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int offset = layout.getOffsetForHorizontal(line, x);
			ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
			// a tap right of the line's end only places the cursor
			if (links.length != 0 && x <= layout.getLineRight(line)) {
				links[0].onClick(widget);
				return true;
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}
