/*
 * Single-purpose camera launcher. startCamera first inserts a titled image row into the external
 * MediaStore and has the camera app write its picture to that row's uri. onActivityResult then
 * handles only its own request code. On success it notifies observers of the app's photo uri, and
 * otherwise it shows a short toast.
 */
package com.fennotia.photocut.gui.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.fennotia.photocut.content.PhotoCutProvider;

public class NativeCameraActivity extends Activity {
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 4742;
    private Uri imageUri;
    
    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    public void startCamera(){    	

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "photocut");
        values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by camera");
        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
            	// Observers of this uri, such as photo lists, can requery and pick up the new
            	// picture.
            	getContentResolver().notifyChange(PhotoCutProvider.MEDIA_STORE_PHOTOS_URI, null);
            } 
            else {
                // Duration 0 is Toast.LENGTH_SHORT; any non-OK result, including cancel, shows it.
                Toast.makeText(this, "Picture was not taken", 0).show();
            }
        }
    }

}
