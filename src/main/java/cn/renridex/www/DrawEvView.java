/*
 * Custom view that, on each draw, fills one black four-point shape at fixed pixel positions.
 * setProgress stores a level as a fraction and asks for a redraw; onDraw reads that fraction when
 * it picks colours and sizes rectangles.
 */
package cn.renridex.www;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DrawEvView extends View {

	private float percent = 1f;

	public DrawEvView(Context context, AttributeSet args){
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
		// The comparison is strict, so a level of exactly 30 (0.3) still gets red.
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
		triPainter.setStrokeWidth(50);
		triPainter.setColor(Color.BLACK);

		// Usable size is the view size less 4 px; a 200x60 view gives width 196 and height 56.
		int width = getWidth()-4;
		int height = getHeight()-4;

		// The fill length scales with the fraction, e.g. 196 * 0.45 = 88.2 px.
		float currWidth = width * this.percent;

		RectF batteryRect = new RectF(4,4,currWidth-10,height);
		RectF borderRect = new RectF(0, 0, width-6, height+4);
		RectF powerRect = new RectF(width-8, 10, width, height-6);        

		// These coordinates are absolute pixels, not scaled to the view. The fill style closes the
		// outline (0,10), (300,360), (300,720), (0,360) into a solid shape.
		Path mPath = new Path();
	        mPath.moveTo(0,10);
        	mPath.lineTo(300,360);
	        mPath.lineTo(300,720);
        	mPath.lineTo(0,360);
	        canvas.drawPath(mPath,triPainter);
	}

	public synchronized void setProgress(int currentLevel){	
		// Dividing by 100d turns the level into a fraction, e.g. 45 becomes 0.45; values outside 0
		// to 100 are not clamped.
		this.percent = (float) (currentLevel / 100d);
		// postInvalidate can be called off the UI thread and schedules onDraw.
		postInvalidate();
	}
}
