/*
 * Thin drawing wrapper around a SurfaceHolder: lock obtains the canvas, the draw methods paint
 * onto it, and unlock posts the frame, so every draw call must sit between a successful lock and
 * its unlock. The text and shape calls share one anti-aliased Paint, so the color, the text size
 * and the fill style set by fillRect carry over into later calls. The bitmap helpers scale images
 * either in three smooth steps or by fitting them to a target height with optional transparency.
 */
package com.talrolia.akari;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.SurfaceHolder;

public class Graphics {
	private SurfaceHolder holder;
	private Canvas canvas;
	private Paint paint;

	public Graphics(SurfaceHolder holder) {
		this.holder = holder;
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	/**
	 * Returns false when lockCanvas yields no canvas, for example while the surface is not ready;
	 * callers should then skip both drawing and unlock.
	 */
	public boolean lock() {
		canvas = holder.lockCanvas();
		if (canvas != null) {
			return true;
		} else {
			return false;
		}
	}

	public void unlock() {
		holder.unlockCanvasAndPost(canvas);
	}

	public void setColor(int color){
		paint.setColor(color);
	}

	public void setFontSize(int size) {
		paint.setTextSize(size);
	}

	public int stringWidth(String text) {
		return (int)paint.measureText(text);
	}

	public void fillRect(int x,int y,int w,int h){
		paint.setStyle(Paint.Style.FILL);
		// A rectangle with a negative origin or a non-positive size is dropped silently.
		if (x < 0 || y < 0) return; // System err
		if (w <= 0 || h <= 0) return; // System err
		Rect rect = new Rect(x,y,x+w,y+h);
		try {
			canvas.drawRect(rect,paint);
		} catch(Exception e) {
			Log.i("akari","Rect x="+x+",y="+y+",w="+w+",h="+h);
			Log.i("akari","drawRect Err!\n");
		}
	}
	public void drawLine(int x1,int y1,int x2,int y2){
		canvas.drawLine(x1,y1,x2,y2,paint);
	}
	public void drawCircle(int x,int y,int radius){
		canvas.drawCircle(x,y,radius,paint);
	}
	public void drawBitmap(Bitmap bitmap,int x,int y){
		canvas.drawBitmap(bitmap,x,y,null);
	}

	public void drawBitmap(Bitmap bitmap,Rect src,Rect dst){
		canvas.drawBitmap(bitmap,src,dst,null);
	}

	/**
	 * Scales by the width ratio in three equal steps whose product equals that ratio. A bitmap 100
	 * pixels wide drawn into an 800-pixel dst has ratio 8 and step 2, giving widths 200, 400, then
	 * 800. The result is drawn at dst's top-left corner and is not clipped to dst.
	 */
	public void drawBitmapScale(Bitmap bmp,Rect src,Rect dst){
		int w = bmp.getWidth();
		int w2 = dst.width();
		Matrix matrix = new Matrix();
		float flt = ((float)w2)/w;
		// 3回に分けて拡大縮小するため1回分の倍率は3乗根
		flt = (float)Math.exp(Math.log(flt)/3);
		matrix.postScale(flt, flt);
		Bitmap bmp1 = Bitmap.createBitmap(bmp,0,0,bmp.getWidth(),bmp.getHeight(),matrix,true);
		for(int i = 0; i < 2; ++i){
			bmp1 = Bitmap.createBitmap(bmp1,0,0,bmp1.getWidth(),bmp1.getHeight(),matrix,true);
		}
		canvas.drawBitmap(bmp1,dst.left,dst.top,null);
	}

	// AlpahBitmap
	public void drawBitmapMatrixAlpha(Bitmap bmp,Rect dst,int nAlpha){
		BitmapDrawable dmp = new BitmapDrawable(bmp);

		Bitmap bitmap = dmp.getBitmap();
		int srcx  = bitmap.getWidth();
		int srcy = bitmap.getHeight();
		//bmpが指定サイズの高さに合わせるように拡大縮小するので比率計算
		int dsty = dst.bottom - dst.top;
		float ratio = (float) dsty/(float)srcy;
		// A dst with zero or negative height draws nothing.
		if(ratio <= 0.0f){
			return;
		}
		int x = dst.left;
		int y = dst.top;
		int w = (int)((float)srcx*ratio);
		int h = (int)((float)srcy*ratio);
		dmp.setBounds(x,y,x+w,y+h);
		dmp.setAlpha(nAlpha);  // アルファ値を変更する
		dmp.draw(canvas);
		dmp.setAlpha(255);
	}

	public void drawBitmapMatrix(Bitmap bmp,Rect dst){
		drawBitmapMatrixAlpha(bmp,dst,255);
	}

	public void drawString(String str,int x,int y){
		canvas.drawText(str,x,y,paint);
	}

}
