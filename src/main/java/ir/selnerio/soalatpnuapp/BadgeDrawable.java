/*
 * Draws a round count badge near the top-right of its bounds, with the text centered in white.
 * setBadgeText stores the text and redraws, and draw does nothing while the badge is hidden.
 */
package ir.selnerio.soalatpnuapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class BadgeDrawable extends Drawable {
	
	private boolean hasBadge;
	private Paint circlePaint;
	private Paint textPaint;
	private Rect textBounds = new Rect();
	private String badgeText = "";
	
	public BadgeDrawable(Context context) {
		float textSize = context.getResources().getDimension(R.dimen.badge_count_textsize);
		circlePaint = new Paint();
		circlePaint.setColor(ContextCompat.getColor(context.getApplicationContext(),R.color.badge_background_color));
		circlePaint.setAntiAlias(true);
		circlePaint.setStyle(Paint.Style.FILL);
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTypeface(Typeface.DEFAULT);
		textPaint.setTextSize(textSize);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setBadgeText(String txt){
		badgeText = txt;
		// Only the exact text "0" hides the badge, so an empty string still draws a circle. A null
		// txt throws here.
		hasBadge = !txt.equalsIgnoreCase("0");;
		invalidateSelf();
	}
	@Override
	public void draw(Canvas canvas) {
		if (!hasBadge) return;
		Rect bounds = getBounds();
		float width = bounds.right - bounds.left;
		float height = bounds.bottom - bounds.top;
		// Worked example for 48x48 bounds: radius 48/2/2 = 12, center (40, 7). A one-character
		// text then grows the radius to 17.5, which is drawn as 17.
		float radius = Math.max(width, height) / 2 / 2;
		float centerX = (width - radius - 1) + 5;
		float centerY = radius -5;
		// Texts longer than two characters get a slightly larger circle and are shown as "99+", so
		// "120" appears as "99+".
		if (badgeText.length() > 2){
			radius += 6.5;
		}else{
			radius += 5.5;
		}
		canvas.drawCircle(centerX, centerY, (int) radius, circlePaint);
		textPaint.getTextBounds(badgeText, 0, badgeText.length(), textBounds);
		float textHeight = textBounds.bottom - textBounds.top;
		// drawText positions text by its baseline, so adding half the text height centers the
		// glyphs vertically on centerY.
		float textY = centerY + (textHeight / 2f);
		String drawText = (badgeText.length() > 2) ? "99+" : badgeText;
		canvas.drawText(drawText, centerX, textY, textPaint);
	}

	/**
	 * Alpha and color filter requests are ignored; the two paints keep the colors set in the
	 * constructor.
	 */
	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return 0;
	}

}
