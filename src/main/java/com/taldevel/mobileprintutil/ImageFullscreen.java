/*
 * Displays the image named by the shared Globals.imagePath in the fullscreen layout. It first
 * reads the value as a file path and, if that yields no bitmap, opens it as a URI through the
 * content resolver. A tap on the image hands control to ImageFullscreenCloser.
 */
package com.taldevel.mobileprintutil;

import app.printing.Globals;
import app.printing.ImageFullscreenCloser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageFullscreen extends Activity {
	
	@Override
     public final void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
          setContentView(R.layout.image_fullscreen);
         
          ImageView img = (ImageView)findViewById(R.id.imageView);
          // Globals.imagePath must be set before this activity starts; it may hold either a
          // filesystem path or a URI string.
          String imgFile = Globals.imagePath;
          Bitmap bitmap = null;
          
		  try {
	           File f=new File(imgFile);
	           BitmapFactory.Options options = new BitmapFactory.Options();
	           
	           options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	           FileInputStream in = new FileInputStream(f);
	           // Returns null rather than throwing for data it cannot decode, which also sends
	           // control to the fallback below.
	           bitmap = BitmapFactory.decodeStream(in, null, options);
	           in.close();
		  }
		  catch (Exception e) {
		     e.printStackTrace();
		  }
        
		  // fall back to treating the path as a content URI
		  if (bitmap == null) {
			  try {
	    		  Uri targetUri = Uri.parse(Globals.imagePath);
			      ParcelFileDescriptor parcelFileDescriptor =
		            getContentResolver().openFileDescriptor(targetUri, "r");
		      
			      FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
			      Bitmap decoded = BitmapFactory.decodeFileDescriptor(fileDescriptor);
			      parcelFileDescriptor.close();
			      bitmap = decoded;
			  } catch (IOException e) {
			      e.printStackTrace();
			  }
		  }
		  
          // If both attempts fail, the view keeps whatever the layout gave it.
          if (bitmap != null) {
        	  img.setImageBitmap(bitmap);
          }

          // single click to quit this view
          img.setOnClickListener(new ImageFullscreenCloser(this));
	}
}
