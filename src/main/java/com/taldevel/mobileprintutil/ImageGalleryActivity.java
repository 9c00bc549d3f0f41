/*
 * Opens the system image picker as soon as it is created and, when a pick comes back, shows the
 * chosen image in the fullscreen layout. The result handler reads the picked URI and queries its
 * path column. It then decodes the bitmap straight from the URI through a file descriptor from the
 * content resolver.
 */
package com.taldevel.mobileprintutil;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.FileDescriptor;
import java.io.IOException;

public class ImageGalleryActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_fullscreen);
        // Request code 1 is what onActivityResult checks to recognise this pick.
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a missing result intent skips everything, leaving the empty layout
        // on screen.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {

            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);

            // Providers may answer with no cursor, no row or no path column: the image is
            // decoded from the URI below all the same.
            if (cursor != null) {
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                // getColumnIndex returns -1 for an absent column, and an empty cursor has no row
                // to read.
                if (columnIndex >= 0 && cursor.getCount() > 0)
                    cursor.getString(columnIndex);
                cursor.close();
            }
            
            ImageView img = (ImageView)findViewById(R.id.imageView);
            Bitmap bitmap = null;
            
            try {
            	{
                    ParcelFileDescriptor parcelFileDescriptor =
                            getContentResolver().openFileDescriptor(selectedImage, "r");
                    
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    // Decodes at full size with default options.
                    bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                    parcelFileDescriptor.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // With a null bitmap, setImageBitmap below clears the view.
                bitmap = null;
            }
            
            img.setImageBitmap(bitmap);
        }
    }
}
