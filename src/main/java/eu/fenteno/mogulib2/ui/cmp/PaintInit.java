/*
 * Declares one callback that sets up paints from given Android resources.
 */
package eu.fenteno.mogulib2.ui.cmp;

import android.content.res.Resources;

public interface PaintInit
{
	public void initPaints( Resources resources );
}
