/*
 * Base for a drawing thread bound to a SurfaceHolder and the view that owns it. The running flag
 * is set through setRunning and cleared by softStop or onSoftStop, and subclasses receive touches
 * through addMotionEvent as a position plus action code.
 */
package eu.fenteno.mogulib2.ui.surface;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import eu.fenteno.mogulib2.util.Log;

public abstract class AbstractViewThread extends Thread
{
	private static final String TAG = AbstractViewThread.class.getSimpleName();
	protected Handler handler;
	/** Handle to the surface manager object we interact with */
	protected SurfaceHolder surfaceHolder;

	protected BaseSurfaceView parentView;

	protected Context context;

	/** Indicate whether the surface has been created & is ready to draw */
	protected boolean running;

	/**
	 * Wall-clock deadline in milliseconds set by softStop(long); -1 until one is set.
	 */
	protected long softStopTime = -1;

	public AbstractViewThread( SurfaceHolder surfaceHolder, Context context, Handler handler, BaseSurfaceView parentView )
	{
		this.surfaceHolder = surfaceHolder;
		this.context = context;
		this.handler = handler;
		this.parentView = parentView;
		Log.i( TAG, "Thread " + getClass() + " created..." );
	}

	public void softStop()
	{
		running = false;
	}

	public void setRunning( boolean running )
	{
		this.running = running;
	}
	/**
	 * Only records the deadline and leaves running unchanged: softStop(500) at time t stores t +
	 * 500.
	 */
	public void softStop( long endDelay )
	{
		softStopTime = System.currentTimeMillis() + endDelay;
	}

	protected void onSoftStop()
	{
		running = false;
	}

	public boolean isRunning()
	{
		return running;
	}

	protected void release()
	{

	}

	protected abstract void setCurrentPosition( PointF pos, int action );

	public void setSurfaceSize( int width, int height )
	{

	}
	
	public void addMotionEvent( MotionEvent evt )
	{
		// getAction is passed unmasked, so with several pointers the pointer index bits stay in
		// the action.
		setCurrentPosition( new PointF( evt.getX(), evt.getY() ), evt.getAction() );
	}

	public Context getContext()
	{
		return context;
	}

	public Handler getHandler()
	{
		return handler;
	}
	
	public BaseSurfaceView getParentView()
	{
		return parentView;
	}
}
