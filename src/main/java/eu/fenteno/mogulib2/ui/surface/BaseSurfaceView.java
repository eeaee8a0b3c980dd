/*
 * Ties a subclass's drawing thread to the surface lifecycle. The thread is built in the
 * constructor except in edit mode, started when the surface is created, and on destruction
 * stopped, joined and replaced by a fresh one built from the old, since a Java thread can be
 * started only once.
 */
package eu.fenteno.mogulib2.ui.surface;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public abstract class BaseSurfaceView<T extends AbstractViewThread> extends SurfaceView implements SurfaceHolder.Callback
{

	protected static final String TAG = BaseSurfaceView.class.getSimpleName();
	protected T thread;

	public BaseSurfaceView( Context context, AttributeSet attrs )
	{
		super( context, attrs );

		if ( !this.isInEditMode() )
		{
			createThread( null );
		}
	}

	@Override
	public void surfaceCreated( SurfaceHolder holder )
	{
		// The check keeps start from being called on a thread already marked running.
		if ( !thread.isRunning() )
		{
			thread.setRunning( true );
			thread.start();
		}
	}
	@Override
	public void surfaceDestroyed( SurfaceHolder holder )
	{
		stopThread();
		createThread( thread );
	}

	public void stopThread()
	{
		thread.softStop();
		boolean retry = true;
		// join is retried after each interrupt, so this blocks until the thread has ended.
		while ( retry )
		{
			try
			{
				thread.join();
				retry = false;
			}
			catch ( InterruptedException e )
			{
			}
		}
	}

	public T getThread()
	{
		return thread;
	}

	protected abstract T createViewThread( SurfaceHolder holder, T oldThread );

	@Override
	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
	{
	}

	protected void createThread( T oldThread )
	{
		SurfaceHolder holder = getHolder();
		holder.addCallback( this );
		thread = createViewThread( holder, oldThread );
		setFocusable( true );

		setOnTouchListener( new OnTouchListener()
		{
			@Override
			public boolean onTouch( View v, MotionEvent event )
			{
				// The result of consumeTouchEvent is ignored: every event also goes to the current
				// thread, and the touch is always reported as handled.
				consumeTouchEvent( event );
				thread.addMotionEvent( event );
				return true;
			}
		} );
	}

	protected boolean consumeTouchEvent( MotionEvent event )
	{
		return false;
	}
}
