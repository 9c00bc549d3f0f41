/*
 * Click listener holding an error screen; a click on any view it is set on finishes that activity,
 * closing it.
 */
package app.printing;

import android.view.View;

public final class ErrorConnectionCloser implements View.OnClickListener
{
	public final com.taldevel.mobileprintutil.ErrorConnection screen;
	
	public ErrorConnectionCloser(com.taldevel.mobileprintutil.ErrorConnection screen)
	{
		this.screen = screen;
	}
	
	@Override
	public void onClick(View view)
	{
		this.screen.finish();
	}
}
