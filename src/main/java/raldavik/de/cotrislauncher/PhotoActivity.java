/*
 * Lets the user capture photos with the device camera, show them as thumbnails, preview one
 * larger, delete entries and return the list to the caller. State travels through the shared
 * sconfig object. currentPhotoList is copied into a PhotoHelper on create, and it is written back
 * by saveData or after a camera result. cameraStarted stops a second camera launch when the
 * activity is recreated, and currentPhotoFile carries the capture target from startCamera to
 * onActivityResult. Previews decode a downscaled bitmap on a worker thread and post it to the UI
 * thread.
 */
package raldavik.de.cotrislauncher;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.PhotoHelper;
import raldavik.de.cotrislauncher.util.StandardActivity;
import raldavik.de.cotrislauncher.util.Theme;
import raldavik.de.cotrislauncher.util.Util;
import raldavik.de.cotrislauncher.util.visual.VisualPhoto;
import raldavik.de.cotrislauncher.util.visual.VisualPhotoMaxSize;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends StandardActivity {
	
	private static final String TAG = "PhotoActivity";
	protected LinearLayout apPhotoParent;
	protected LinearLayout apPhotos;
	protected ImageView apAddPhoto;
	protected ImageView apPhotoPreview;
	protected Button apSaveButton;
	protected PhotoHelper photoHelper;
	protected VisualPhoto  currentPreview;
	protected Bitmap currentBitmap;
	protected Thread currentThread;
	private Uri currentPhotoUri=null;
	
	
	
	/**
	 * Builds a new list holding clone() of each element in order; an empty input gives an empty
	 * list.
	 */
	private static List<VisualPhoto> clone(List<VisualPhoto> photos){
		List<VisualPhoto> result=new ArrayList<VisualPhoto>();
		for(VisualPhoto photo:photos){
			result.add(photo.clone());
		}
		return result;
	}
	
	
	
	
	@Override
	public void onStop(){
		// Runs on every stop, which also happens while another activity such as the camera is in
		// front, not only when this screen closes.
		photoHelper.cleanup();
		super.onStop();
	}
	
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.standard_activity_photo);
		
	
		// Guarantees a list exists, so the size checks and the copy loop below never see null.
		if(sconfig.currentPhotoList==null){
			sconfig.currentPhotoList=new ArrayList<VisualPhoto>();
		}
		
		// The camera opens by itself only when no capture is already pending (cameraStarted stays
		// true until a result or saveData clears it) and the list is empty or simplePhoto mode is
		// on. For example, reopening with two photos and simplePhoto false opens no camera.
		if(!sconfig.cameraStarted){
			if(sconfig.currentPhotoList.size()==0 || sconfig.simplePhoto){
				startCamera();
			}
		}
		
		
		setTitle(getString(R.string.add_photo_title));
		
		
		apPhotoParent = (LinearLayout) findViewById(R.id.apPhotoParent);
		apPhotos = (LinearLayout) findViewById(R.id.apPhotos);
		apAddPhoto = (ImageView) findViewById(R.id.apAddphoto);
		apAddPhoto.setImageDrawable(Theme.getThemedColoredDrawable(this,R.drawable.ic_add_photo1));
		apPhotoPreview=((ImageView)findViewById(R.id.apPhotoPreview));
		
		apPhotoPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMaxSize();
			}
		});

		apSaveButton = (Button) findViewById(R.id.apSaveButton);

		
		// The helper must exist before the loop below adds photos to it.
		initPhotoHelper();
		
		// copy the current photo list into the helper with fresh click/delete handlers
		for(VisualPhoto photo:sconfig.currentPhotoList){
			
			
			// Each stored photo is rewrapped with its bitmap, file and deleted flag, so its click
			// and delete callbacks reach this activity's helper.
			VisualPhoto newPhoto=new VisualPhoto(photo.photo,photo.realFile,photo.deleted) {
				
				@Override
				public void onClick(VisualPhoto p) {
					photoHelper.onClick(p);
				}
				
				@Override
				public void onDelete(VisualPhoto p) {
					photoHelper.onDelete(p);
				}
			};
			
			this.photoHelper.photos.add(newPhoto);
			photo.helper=photoHelper;
		}
		
		
		setPhotosDeleteButton();
		
		apAddPhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doCameraClick();
			}
		});

		
		apSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveData();			
			}
		});
		
		
		
	}

	protected void doCameraClick() {
		startCamera();
	}

	
	
	protected void initPhotoHelper(){
		// Click first runs the helper's own handling, then loads the preview. Delete only asks for
		// confirmation; the photo is removed only when the user picks yes.
		photoHelper = new PhotoHelper(){
			@Override
			public void onClick(VisualPhoto photo) {
				super.onClick(photo);
				showPreview(photo);
			}

			@Override
			public void onDelete(final VisualPhoto photo) {
				
				
				
				AlertDialog dialog=createDialog(PhotoActivity.this, getResources().getString(R.string.really_delete_image), getResources().getString(R.string.delete_image))
						.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								doDeleteClick(photo);
							}
						}).setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.create();
				
				// Must come before show(), because window features cannot be requested once the
				// dialog content has been added.
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				
				dialog.show();
				
					
						
				// Styling happens after show(), because an AlertDialog creates its buttons and
				// views during show().
				styleDialog(PhotoActivity.this, dialog, false);
				
				
				
				
					
			}
		};
	}
	
	

	/**
	 * Clears the preview when it shows this photo, flags the photo deleted, and drops it from the
	 * helper list. It then rebuilds the thumbnails from the parent's measured size.
	 */
	protected void doDeleteClick(VisualPhoto photo) {
		hidePreview(photo);
		photo.deleted=true;
		photoHelper.photos.remove(photo);
		photoHelper.createVisual(PhotoActivity.this, apPhotos, apPhotoParent.getMeasuredHeight(), apPhotoParent.getMeasuredWidth());
	}


	
	/**
	 * Publishes the helper's list object itself as currentPhotoList, with helper links cleared,
	 * then returns RESULT_OK and finishes.
	 */
	protected void saveData() {
		sconfig.cameraStarted=false;
		
		
		for(VisualPhoto photo:photoHelper.photos){
			photo.helper=null;
		}
		photoHelper.cleanup();
		sconfig.currentPhotoList=photoHelper.photos;
		
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Empty in this class; it is protected so a subclass can override it.
	 */
	protected void setPhotosDeleteButton() {
		
	}
	
	protected void hidePreview(VisualPhoto photo){
		if(photo==currentPreview){
			this.currentPreview.setPreviewed(false);
			this.apPhotoPreview.setImageBitmap(null);
		}
	}
	
		
	private void startCamera() {
		
		
		// Set before the intent check, so it stays true even when no camera app resolves and no
		// capture starts.
		sconfig.cameraStarted=true;
		//capture new image and save into file
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    // Ensure that there's a camera activity to handle the intent
	    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
	    	// The returned file is kept in sconfig so that onActivityResult can read the captured
	    	// image from it.
	    	sconfig.currentPhotoFile=Util.takeFromCameraFile(PhotoActivity.this, takePictureIntent);
	    }
	    
	}

	
	/**
	 * Only one load runs at a time. While currentThread is non-null, further clicks are ignored
	 * and the previewed marker does not move. The worker clears currentThread on each early exit,
	 * and the UI runnable clears it after the image is set.
	 */
	protected void showPreview(final VisualPhoto photo){
		try{
			
			if(currentThread==null){
				if(currentPreview!=null){
					currentPreview.setPreviewed(false);
				}
				
				
				photo.setPreviewed(true);
				currentPreview=photo;
				sconfig.currentVisualPhoto=photo;
				
				currentThread=new Thread(new Runnable() {
					@Override
					public void run() {
						
						if(photo.realFile == null){
							PhotoActivity.this.currentThread=null;
							return;
						}
						
						Point dims=Util.getBitmapDimensions(photo.realFile);
						if(dims==null){
							PhotoActivity.this.currentThread=null;
							return;
						}
						
						if(dims.x==0 && dims.y==0){
							PhotoActivity.this.currentThread=null;
							return;
						}
						
						// rat is height over width, so dividing the preview height by it gives the
						// width that fills that height. For example, a 3000×4000 image in an
						// 800-pixel-high preview gives rat 1.333 and maxDim 600.
						float rat=(float)dims.y/dims.x;
						
						int maxDim=(int) (apPhotoPreview.getMeasuredHeight()/rat);
						// A preview that has not been measured yet has height 0, which would give
						// 0; 600 is used instead.
						if(maxDim==0){
							maxDim=600;
						}
						
						try{
							currentBitmap=Util.downscaleImageFile(photo.realFile,maxDim, rat);
						}
						catch(Exception e){
							// On a decode failure the preview falls back to the thumbnail in
							// photo.photo.
							currentBitmap=null;
							Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
						}
						
						PhotoActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								try{
									// A recycled bitmap is never set. A null bitmap means the
									// thumbnail is shown.
									if(apPhotoPreview != null && (currentBitmap == null || !currentBitmap.isRecycled())){
											
										apPhotoPreview.setImageBitmap((currentBitmap != null)?currentBitmap:photo.photo);
										apPhotoPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
										apPhotoPreview.setVisibility(View.VISIBLE);
									}
									PhotoActivity.this.currentThread=null;
								}
								catch(NullPointerException e){
									Util.writeLog(Util.LOG_TYPE.ERROR, TAG , e.getMessage());
								}
							}
						});
					}
				});			
				this.currentThread.start();
			}
		}
		catch(NullPointerException e){
			Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
		}
	}



	@Override
	protected void onPause() {
		super.onPause();
		
	}

	@Override
	public void onBackPressed() {
		
		// simplePhoto mode cancels. Otherwise saveData returns RESULT_OK and already calls
		// finish().
		if(sconfig.simplePhoto){
			setResult(RESULT_CANCELED);
		}
		else{
			saveData();
		}
		
		
		
		super.onBackPressed();
	};
	

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		
		
		// Redraws on both gain and loss of focus, using the measured sizes that exist once the
		// window is shown.
		photoHelper.createVisual(this,apPhotos,apPhotoParent.getMeasuredHeight(),apPhotoParent.getMeasuredWidth());
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cleared for every result, so a later onCreate may open the camera again.
		sconfig.cameraStarted=false;
		
	    if (requestCode == 1 && resultCode == RESULT_OK) {
	    	
	    	final File file=sconfig.currentPhotoFile;
	    	currentPhotoUri = Uri.fromFile(file);
	    	
	    	
	    	Bitmap bitmap = null;
	    	try {
	    		 // A 200×200 sampled, rotation-corrected thumbnail is stored in the entry. On
	    		 // IOException nothing is added and the screen stays open.
	    		 bitmap = Util.handleSamplingAndRotationBitmap(this, currentPhotoUri,200,200);
				
			} catch (IOException e1) {
				Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e1.getMessage());
				return;
			}
	    	
	    	
	    	VisualPhoto newPhoto=new VisualPhoto(bitmap,file) {
				@Override
				public  void onClick(VisualPhoto p) {
					photoHelper.onClick(p);
				}
				
				@Override
				public void onDelete(VisualPhoto p) {
					photoHelper.onDelete(p);
				}
			};
    		
	    	
	    	photoHelper.photos.add(newPhoto);
    		
    		// Clears every previewed marker so that only the photo chosen next is highlighted.
    		for(VisualPhoto photo:photoHelper.photos){
    			photo.setPreviewed(false);
    		}
    		
	    	// In simplePhoto mode the list is returned right after one capture.
	    	if(Configuration.getInstance().simplePhoto){
	    		
	    		for(VisualPhoto photo:photoHelper.photos){
	    			photo.helper=null;
	    		}
	    		sconfig.currentPhotoList=photoHelper.photos;
	    		
				setResult(RESULT_OK);
				finish();
	    		
	    	}
	    	else{
	    		
	    		if(photoHelper.photos.size() > 0){
		    		// The last entry is the photo just added, so it becomes the preview.
		    		showPreview(photoHelper.photos.get(photoHelper.photos.size()-1));
		    	}
	    		
	    	}
	    	
	    } 
	    else{
	    	// A cancelled or failed capture closes the screen with RESULT_OK when there are no
	    	// photos to show or simplePhoto is on. Otherwise the user stays on the list.
	    	if(sconfig.currentPhotoList.size()==0 || Configuration.getInstance().simplePhoto){
	    		
	    		for(VisualPhoto photo:photoHelper.photos){
	    			photo.helper=null;
	    		}
	    		sconfig.currentPhotoList=photoHelper.photos;
	    		
	    		setResult(RESULT_OK);
	    		finish();
	    		
	    	}
	    	
	    }
	}
	
	/**
	 * No extras are passed. The per-photo state set beforehand is sconfig.currentVisualPhoto, from
	 * showPreview.
	 */
	private void openMaxSize(){
		Intent intent=new Intent(this, VisualPhotoMaxSize.class);
		startActivity(intent);
	}
}
