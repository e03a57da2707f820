/*
 * Draws a horizontal battery gauge: a filled bar whose length and colour follow the level, a white
 * rounded outline and a white nub at the right edge. setProgress is the only way to change the
 * level; it stores a fraction and schedules onDraw, which rebuilds every paint and rectangle on
 * each pass.
 */
package cn.renridex.www;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DrawView extends View {

	private float percent = 1f;

	public DrawView(Context context, AttributeSet args){
		super(context, args);
	}

	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);

		Paint batteryPainter = new Paint();
		Paint borderPainter = new Paint();
		Paint powerPainter = new Paint();
		Paint triPainter = new Paint();       

		batteryPainter.setAntiAlias(true);
		batteryPainter.setStyle(Paint.Style.FILL);
		if (percent > 0.3f)
			batteryPainter.setColor(Color.GREEN);
		else
			batteryPainter.setColor(Color.RED);

		borderPainter.setAntiAlias(true);
		borderPainter.setStyle(Paint.Style.STROKE);
		borderPainter.setStrokeWidth(4);
		borderPainter.setColor(Color.WHITE);

		powerPainter.setAntiAlias(true);
		powerPainter.setStyle(Paint.Style.FILL);
		powerPainter.setColor(Color.WHITE);

		triPainter.setAntiAlias(true);
		triPainter.setStyle(Paint.Style.FILL);
		triPainter.setStrokeWidth(5);
		triPainter.setColor(Color.WHITE);

		int width = getWidth()-4;
		int height = getHeight()-4;

		float currWidth = width * this.percent;

		// The bar runs from x=4 to currWidth-10. With width 196 at 5%, the right edge is 9.8-10 =
		// -0.2, left of 4, so the bar draws nothing.
		RectF batteryRect = new RectF(4,4,currWidth-10,height);
		RectF borderRect = new RectF(0, 0, width-6, height+4);
		// The outline ends at width-6, so the nub's right part lies outside it.
		RectF powerRect = new RectF(width-8, 10, width, height-6);        

		// Order matters: the bar goes first so the outline stroke is drawn over its edges.
		canvas.drawRect(batteryRect, batteryPainter);
		canvas.drawRoundRect(borderRect, 10, 10, borderPainter);
		canvas.drawRect(powerRect, powerPainter);
	}

	public synchronized void setProgress(int currentLevel){	
		// Like the other gauge view, the level becomes a fraction (e.g. 45 -> 0.45), and
		// postInvalidate lets non-UI threads trigger a redraw.
		this.percent = (float) (currentLevel / 100d);
		postInvalidate();
	}
}
