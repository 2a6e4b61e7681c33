/*
 * Base activity that launches the gallery picker, camera, preference editor and text input screen,
 * and turns their results into calls on protected hooks that subclasses override. Each launcher
 * uses its own request code. onActivityResult ignores every result that is not RESULT_OK and then
 * dispatches on the code. The camera flow keeps the target file path in mPath between startCamera
 * and the result, because that result is taken from the field and not from the returned intent.
 * onResume also calls editPreferenceResult, so preferences are reapplied at each resume.
 */
package com.fennotia.photocut.gui.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.fennotia.photocut.gui.preference.EditPreferenceActivity;
import com.fennotia.photocut.gui.text.TextInputActivity;

public class NativeGalleryActivity extends Activity {
    private static final int SELECT_IMAGE_ACTIVITY_REQUEST_CODE = 4743;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 4742;
    private static final int EDIT_PREFERENCES_REQUEST_CODE = 4744;
    private static final int TEXT_INPUT_ACTIVITY_REQUEST_CODE = 4745;
    /**
     * Only dispatched here; no launcher in this class uses this code.
     */
    private static final int BILLING_FINISH_ACTIVITY_REQUEST_CODE = 4746;
    private Uri imageUri;
    /**
     * Full file path chosen for the next camera picture; cameraActivityResult reads it back.
     */
    private String mPath;
    
    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    public void startGallery(){    	
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i,SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
    }
    public void startCamera(){    	
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "photocut");
        values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by camera");
        // Directory plus "/" plus a generated name gives the file the camera writes to, because
        // the path is stored in the DATA column of the inserted row.
        mPath = new String(SavePhoto.getPhotoDir());
        mPath += "/";
        mPath += SavePhoto.getPhotoName();
        values.put(MediaStore.Images.ImageColumns.DATA, mPath);
        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    public void startEditPreference() {
        Intent i = new Intent(this, EditPreferenceActivity.class);
        startActivityForResult(i, EDIT_PREFERENCES_REQUEST_CODE);
    }
    
    public void startText() {
    	Intent i = new Intent(this, TextInputActivity.class);
        startActivityForResult(i, TEXT_INPUT_ACTIVITY_REQUEST_CODE);
    }
	
    /**
     * Packs the text into a one-element array under "text" and five ints under "theme" in a fixed
     * order, which is the same layout textActivityResult unpacks.
     */
    public void startText(String s, int colorValueFrom, int colorValueTo, 
			int colorFrame, int textTypefaceStyle, int font) {
    	Intent intent = new Intent(this, TextInputActivity.class);
		
    	String[] text = new String[1];
		text[0] = s;
		intent.putExtra("text", text);
		
		int[] theme = new int[5];
		theme[0] = colorValueFrom;
		theme[1] = colorValueTo;
		theme[2] = colorFrame;
		theme[3] = textTypefaceStyle;
		theme[4] = font;
		intent.putExtra("theme", theme);
		startActivityForResult(intent, 
				TEXT_INPUT_ACTIVITY_REQUEST_CODE);
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Cancelled and other non-OK results are dropped, so no hook runs for them.
        if (resultCode == RESULT_CANCELED) {
            // User cancelled the image capture
        	return;
        } 
        
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == SELECT_IMAGE_ACTIVITY_REQUEST_CODE) {
            galleryActivityResult(intent);
        }
        else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            cameraActivityResult(intent);
        } 
        else if (requestCode == EDIT_PREFERENCES_REQUEST_CODE){
            editPreferenceResult();
        }
        else if (requestCode == TEXT_INPUT_ACTIVITY_REQUEST_CODE){
        	textActivityResult(intent);
        }
        else if (requestCode == BILLING_FINISH_ACTIVITY_REQUEST_CODE){
        	billingPurchaseActivityResult (requestCode, resultCode, intent);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        editPreferenceResult();
    }
    /**
     * Looks up the file path of the picked image through its DATA column. A cursor that is null or
     * has no rows gives setPhotoPath(null). A null resolver or uri gives no hook call at all.
     */
    private void galleryActivityResult(Intent intent) {
        String filePath = null;

        Uri selectedImage = intent.getData();
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        if (   (getContentResolver() != null)
            && (selectedImage != null) ) {
            Cursor cursor = getContentResolver().query(
                selectedImage, 
                filePathColumn, null, null, null);
            if (   (cursor != null) 
                && (cursor.getCount() != 0) ) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                filePath = cursor.getString(columnIndex);

                cursor.close();
                
                setPhotoPath(filePath);
            }
            else {
                if (cursor != null)
                    cursor.close();
                setPhotoPath(null);
            }
        }
    }
    /**
     * Empty hooks for subclasses; onActivityResult and onResume call them.
     */
    protected void editPreferenceResult() {  
    }
    protected void setPhotoPath(String mPath) {
    }
    /**
     * Uses the stored mPath and ignores the intent, since the camera wrote to the uri given at
     * launch.
     */
    private void cameraActivityResult(Intent intent) {
    	setPhotoPath(mPath);
    }
    
    protected void setTextInput(String text, int colorValueFrom, int colorValueTo, 
    								int colorFrame, int textTypefaceStyle, int font) {
    }
	private void textActivityResult(Intent intent) {
		String includeText[] = intent.getStringArrayExtra("text");
		int theme[] = intent.getIntArrayExtra("theme");
		// A reply without either extra is ignored rather than passed on partly.
		if (includeText == null || theme == null)
		{
			return;
		}
		
		setTextInput(includeText[0], theme[0], theme[1], theme[2], theme[3], theme[4]);
	}	
    protected void billingPurchaseActivityResult(int requestCode, int resultCode, Intent data) {   
    }    
}
