/*
 * Shows an image that starts fitted and centred, scales under a pinch between that fit and four
 * times it, and pans with one finger only while zoomed. One Matrix holds the whole transform:
 * fitImage resets it, pinches and one-finger moves add to it, and fixTrans corrects it after each
 * change so the image cannot drift off the view.
 */
package mtr.se.reskoll.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

//ImageView that zooms with a pinch and pans with one finger while zoomed
public class TouchImageView extends ImageView 
{
	private static final float MAX_SCALE = 4f;
	private Matrix matrix = new Matrix();
	private float saveScale = 1f;
	private PointF last = new PointF();
	private ScaleGestureDetector mScaleDetector;
	
	public TouchImageView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() 
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector) 
			{
				//Keep the zoom between the fitted size and MAX_SCALE times it
				float newScale = Math.max(1f, Math.min(saveScale * detector.getScaleFactor(), MAX_SCALE));
				// Applies only the step from the old to the new zoom: at 3 with a pinch factor of
				// 2, newScale is capped at 4 and the matrix scales by 4/3.
				float factor = newScale / saveScale;
				saveScale = newScale;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixTrans();
				setImageMatrix(matrix);
				return true;
			}
		});
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) 
	{
		super.setImageBitmap(bm);
		fitImage();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		mScaleDetector.onTouchEvent(event);
		switch(event.getActionMasked()) 
		{
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			//Go on panning from the finger that stays down
			int stay = event.getActionIndex() == 0 ? 1 : 0;
			last.set(event.getX(stay), event.getY(stay));
			break;
		case MotionEvent.ACTION_MOVE:
			if(saveScale > 1f && event.getPointerCount() == 1) 
			{
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				fixTrans();
				setImageMatrix(matrix);
			}
			// last is updated even when nothing pans, so the next move's delta starts from here
			// and the image does not jump after a pinch.
			last.set(event.getX(), event.getY());
			break;
		}
		// Always consumes the event so the rest of the gesture keeps arriving here.
		return true;
	}
	
	//Whole image centred in the view, unzoomed
	private void fitImage() 
	{
		saveScale = 1f;
		Drawable d = getDrawable();
		// Before layout the size is 0; onSizeChanged calls this again once the view has its size.
		if(d == null || getWidth() == 0 || getHeight() == 0)
			return;
		matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		setImageMatrix(matrix);
	}
	
	//Keeps a zoomed image over the view, and a smaller side centred
	private void fixTrans() 
	{
		Drawable d = getDrawable();
		if(d == null)
			return;
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
	}
	
	private float shift(float start, float end, float size) 
	{
		// Example along an axis of 400: bounds 0 to 300 fit, and a shift of 50 centres them at 50
		// to 350; bounds 20 to 820 shift by -20 to close the gap at the start; bounds -500 to 300
		// shift by 100 to close it at the end.
		if(end - start <= size)
			return (size - end - start) / 2;
		if(start > 0)
			return -start;
		if(end < size)
			return size - end;
		return 0;
	}
}
