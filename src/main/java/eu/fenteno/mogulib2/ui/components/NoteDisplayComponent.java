/*
 * Animates a score between 0 and 1 as a ring gauge on a canvas. start builds a ValueAnimator from
 * 0 to the score and posts its start to the given Handler; the animator callbacks move the shared
 * progress state, which process reads each frame to choose the value to draw. Nothing is drawn
 * before the animation starts, and once it ends or is cancelled the final score stays drawn. A
 * listener set beforehand hears the score when the animation ends.
 */
package eu.fenteno.mogulib2.ui.components;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;

public class NoteDisplayComponent
{
	protected ValueAnimator animator;

	private onNoteDisplayedListener onNoteDisplayedListener;

	enum Progress
	{
		BEFORE, ANIMATION, END
	}

	private Progress progress = Progress.BEFORE;

	private Paint noteGrayPaint;
	private Paint noteGreenPaint;
	private Paint noteRedPaint;
	private Paint noteYellowPaint;
	private Paint noteNumberStrokePaint;

	private Paint noteBkgPaint;

	private float finalNote;

	public NoteDisplayComponent()
	{
		initPaints();
	}

	protected void initPaints()
	{
		int a = 100;
		noteGrayPaint = new Paint();
		noteGrayPaint.setAntiAlias( true );
		noteGrayPaint.setARGB( a, 175, 175, 175 );
		
		noteGrayPaint.setStyle( Paint.Style.FILL );

		noteGreenPaint = new Paint(noteGrayPaint);
		noteGreenPaint.setARGB( a, 0, 200, 0 );
		
		noteRedPaint = new Paint(noteGrayPaint);
		noteRedPaint.setARGB( a, 200, 0, 0 );
		
		noteYellowPaint = new Paint(noteGrayPaint);
		noteYellowPaint.setARGB( a, 200, 200, 0 );		

		noteNumberStrokePaint = new Paint();
		noteNumberStrokePaint.setAntiAlias( true );
		noteNumberStrokePaint.setARGB( 255, 255, 255, 255 );
		noteNumberStrokePaint.setTextAlign( Paint.Align.CENTER );
		noteNumberStrokePaint.setTextSize( 100 );
		noteNumberStrokePaint.setStyle( Paint.Style.FILL );
		noteNumberStrokePaint.setLinearText( false );
		
		noteBkgPaint = new Paint(noteGrayPaint);
		noteBkgPaint.setARGB( 100, 175, 175, 175 );
	}

	public void start( final float note, Handler handler )
	{
		finalNote = note;
		animator = ValueAnimator.ofFloat( 0f, note );
		// Higher scores animate longer: 0.5 gives 1500 + 650 = 2150 ms.
		int duration = ( int )( 1500 + 1300 * note );
		animator.setDuration( duration );
		animator.addListener( new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart( Animator animation )
			{
				progress = Progress.ANIMATION;
			}

			@Override
			public void onAnimationRepeat( Animator animation )
			{

			}

			@Override
			public void onAnimationEnd( Animator animation )
			{
				progress = Progress.END;
				onNoteDisplayed();
			}

			// A cancel also counts as displayed; the end callback that follows it tells the listener.
			@Override
			public void onAnimationCancel( Animator animation )
			{
				progress = Progress.END;
			}

			private void onNoteDisplayed()
			{
				if ( onNoteDisplayedListener != null )
				{
					// The listener receives the target score, not an animated value.
					onNoteDisplayedListener.onNoteDisplayed( note );
				}
			}
		} );
		// Posting makes the animator start on the handler's thread rather than the caller's.
		handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				animator.start();
			}
		} );
	}

	public void process( Canvas c )
	{
		if ( progress == Progress.ANIMATION || progress == Progress.END )
		{
			// Once ended, the stored target is drawn instead of asking the animator again.
			float animatedNote = progress == Progress.END ? finalNote : ( Float )animator.getAnimatedValue();
			animateNote( c, animatedNote );
		}
	}

	private void animateNote( Canvas c, float animatedNote )
	{
		c.save();
		// Resetting to the identity matrix makes the gauge fill the whole canvas whatever
		// transform the caller set; save and restore bring that transform back.
		c.setMatrix( null );
		Rect clipBounds = new Rect( 0, 0, c.getWidth(), c.getHeight() );

		// Integer division comes first: on a 900x600 canvas the outer radius is min(300, 200) =
		// 200 and the inner one 150.
		float outterRadius = Math.min( clipBounds.width() / 3, clipBounds.height() / 3 );
		float innerRadius = 3 * outterRadius / 4;
		float centerX = clipBounds.centerX();
		float centerY = clipBounds.centerY();

		c.drawCircle( centerX, centerY, outterRadius, noteGrayPaint );

		// Below 0.3 is red, below 0.6 yellow, anything else green; 0.45 is yellow.
		Paint noteArcPaint = (animatedNote < 0.3f)? noteRedPaint: ((animatedNote < 0.6f)?noteYellowPaint: noteGreenPaint);

		// Starting at 270 degrees puts the start at the top; the sweep grows clockwise, 180
		// degrees for 0.5.
		c.drawArc( new RectF( centerX - outterRadius, centerY - outterRadius, centerX + outterRadius, centerY + outterRadius ), 270, 360 * animatedNote, true,
				noteArcPaint );
		
		c.drawCircle( centerX, centerY, innerRadius, noteBkgPaint );
		
		// The score shows as a whole percentage, 0.734 giving 73, lowered by a third of the text
		// size to sit near the center.
		c.drawText( String.valueOf( ( int )( 100 * animatedNote ) ), centerX, centerY + noteNumberStrokePaint.getTextSize() / 3, noteNumberStrokePaint );
		c.restore();
	}

	public void cancel( Handler handler )
	{
		// Only a running animator is cancelled, and the cancel is posted to the handler like the
		// start.
		if ( animator != null && animator.isRunning() )
		{
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					animator.cancel();
				}
			} );
		}
	}

	public boolean isDisplayCompleted()
	{
		return progress == Progress.END;
	}

	public void setOnNoteDisplayedListener( onNoteDisplayedListener l )
	{
		onNoteDisplayedListener = l;
	}

	public interface onNoteDisplayedListener
	{
		public void onNoteDisplayed( float note );
	}
}
