/*
 * An image button that draws one line of text over its image, centred horizontally near the
 * bottom, in a settable size and colour (25 and black by default). The setters only store values,
 * so the change shows on the next draw, which invalidate() requests.
 */
package com.jd.mmfriend.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

public class MyImageButton extends AppCompatImageButton
{

	private float textSize;
	private String text = "";
	private int color = Color.BLACK;
 
	public MyImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		textSize = 25;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		paint.setTextAlign(Align.CENTER);
		paint.setColor(color);
		// The x position uses integer division, e.g. a 101-pixel-wide canvas gives 50. The
		// baseline y is height minus half the text size plus 8, so a 100-pixel-high canvas at size
		// 25 gives 95.5.
		float x = canvas.getWidth()/2;
		float y = (canvas.getHeight()- textSize/2) + 8;
		canvas.drawText(text, x, y, paint);
	}
	
	public void setColor(int color)
	{
		this.color = color;
	}
	
	public void setText(String text)
	{
		this.text = text;
	}
	
 
	public void setTextSize(float textSize)
	{
		this.textSize = textSize;
	}

}
