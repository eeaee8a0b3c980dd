/*
 * Mutable drawing settings that DrawText reads on every draw: paints, scale mode, padding and
 * shadow use. It also carries one value back, the last shape, which DrawText sets after each draw
 * for callers to read.
 */
package eu.fenteno.mogulib2.ui.text;

import android.graphics.Paint;

import eu.fenteno.mw.shapes.ComparableShape;

public class DrawTextContext
{
	/**
	 * Preserve fits each sign in its cell using SignDrawUtils.H2W_RATIO, Stretch builds the
	 * stretched matrix, and NoScale applies no matrix.
	 */
	public enum Scale
	{
		Preserve, Stretch, NoScale
	};

	public enum TextAnimation
	{
		NoAnimation, Straight
	}

	private Paint textPaint;
	/**
	 * Null skips the outline pass; when set it is drawn under the main text paint, or as an offset
	 * shadow when useOuterAsShadow is true.
	 */
	private Paint outerTextPaint;

	private boolean smoothCorners;
	private TextAnimation animation = TextAnimation.NoAnimation;
	private Scale scale = Scale.Preserve;
	/**
	 * Passed with each cell to SignDrawUtils when a matrix is built, so NoScale leaves them
	 * unused.
	 */
	private float signPaddingX = 0.25f;
	private float signPaddingY = 0.25f;
	private boolean useOuterAsShadow = false;
	
	/**
	 * Only stored here and given back; nothing in this class reads it.
	 */
	private String svgOverlayPath;
	private ComparableShape lastShape;

	public DrawTextContext( Paint textPaint )
	{
		this.textPaint = textPaint;
	}

	public Paint getOuterTextPaint()
	{
		return outerTextPaint;
	}

	public void setOuterTextPaint( Paint outerTextPaint )
	{
		this.outerTextPaint = outerTextPaint;
	}

	public boolean isSmoothCorners()
	{
		return smoothCorners;
	}

	public void setSmoothCorners( boolean smoothCorners )
	{
		this.smoothCorners = smoothCorners;
	}

	public Paint getTextPaint()
	{
		return textPaint;
	}

	public void setTextPaint( Paint textPaint )
	{
		this.textPaint = textPaint;
	}

	public TextAnimation getAnimation()
	{
		return animation;
	}

	public void setAnimation( TextAnimation animation )
	{
		this.animation = animation;
	}

	public Scale getScale()
	{
		return scale;
	}

	public void setScale( Scale scale )
	{
		this.scale = scale;
	}

	public float getSignPaddingX()
	{
		return signPaddingX;
	}

	public void setSignPaddingX( float signPaddingX )
	{
		this.signPaddingX = signPaddingX;
	}

	public float getSignPaddingY()
	{
		return signPaddingY;
	}

	public void setSignPaddingY( float signPaddingY )
	{
		this.signPaddingY = signPaddingY;
	}

	public boolean isUseOuterAsShadow()
	{
		return useOuterAsShadow;
	}

	public void setUseOuterAsShadow( boolean useOuterAsShadow )
	{
		this.useOuterAsShadow = useOuterAsShadow;
	}

	public String getSvgOverlayPath()
	{
		return svgOverlayPath;
	}

	public void setSvgOverlayPath( String svgOverlayPath )
	{
		this.svgOverlayPath = svgOverlayPath;
	}

	public ComparableShape getLastShape()
	{
		return lastShape;
	}

	/**
	 * Set by DrawText after each draw to the shape its pen has just left; null when the last shape
	 * did not change.
	 */
	public void setLastShape( ComparableShape lastShape )
	{
		this.lastShape = lastShape;
	}

}
