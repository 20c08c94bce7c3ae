/*
 * A clickable text span that, when tapped, calls its listener with a fixed action id and a new
 * Bundle whose ACCESSIBILITY_CLICKABLE_SPAN_ID entry holds this span's id.
 */
package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibilitySpan extends ClickableSpan {
	private final int spanId;
	private final SpanActionListener listener;
	private final int actionId;

	public AccessibilitySpan(int spanId, SpanActionListener listener, int actionId) {
		super();
		this.spanId = spanId;
		this.listener = listener;
		this.actionId = actionId;
	}
	@Override
	public final void onClick(View widget) {
		Bundle b = new Bundle();
		b.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
		this.listener.performAction(this.actionId, b);
	}
}
