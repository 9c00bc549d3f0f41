/*
 * Click listener holding a fullscreen image screen; a click on any view it is set on calls finish
 * on that screen, closing it.
 */
package app.printing;

import android.view.View;

public final class ImageFullscreenCloser implements View.OnClickListener
{
    public final com.taldevel.mobileprintutil.ImageFullscreen fullscreen;

    public ImageFullscreenCloser(com.taldevel.mobileprintutil.ImageFullscreen fullscreen)
    {
        this.fullscreen = fullscreen;
    }

    @Override
    public void onClick(View view)
    {
        this.fullscreen.finish();
    }
}
