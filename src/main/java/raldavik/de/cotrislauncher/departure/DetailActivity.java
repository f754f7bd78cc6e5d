/*
 * Lets the user edit the reason text and the photo list of the shared CheckValue taken from
 * config.currentEdited, writing changes straight back into that object. Its takePhoto flag picks
 * whether the photos or the images list is used. Tapping any thumbnail or the add icon copies the
 * active list into Configuration.currentPhotoList and opens PhotoActivity. onActivityResult copies
 * that shared list back, and the next focus change rebuilds the thumbnail strip. The reason text
 * is copied back only by saveData, on back press or the save button.
 */
package raldavik.de.cotrislauncher.departure;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import raldavik.de.cotrislauncher.PhotoActivity;
import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.departure.util.DepartureStandardActivity;
import raldavik.de.cotrislauncher.util.CheckValue;
import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.Theme;
import raldavik.de.cotrislauncher.util.visual.VisualPhoto;

public class DetailActivity extends DepartureStandardActivity {
	/**
	 * The object being edited is shared with the config, so each assignment here changes the
	 * caller's data without any explicit return.
	 */
	CheckValue currentValue;
	private Button detailSavePhoto;
	private LinearLayout detailPhotoLinearLayout;
	private EditText detailReasonTextEdit;
	private TextView titleView;

	@Override
	public void onBackPressed() {
		// Saving first keeps the typed reason when the user leaves by back rather than the save
		// button.
		saveData();

		super.onBackPressed();
	}

	private void saveData() {
		// Only the reason is copied here; the photo lists are written back in onActivityResult.
		currentValue.reason = detailReasonTextEdit.getText().toString();

		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.departure_activity_detail);

		// -1 is MATCH_PARENT, so the window fills the screen in both directions.
		getWindow().setLayout(-1, -1);

		this.titleView = (TextView) findViewById(R.id.deTitleDescription);
		this.titleView
				.setCompoundDrawablesWithIntrinsicBounds(
						Theme.getThemedColoredDrawable(getBaseContext(),
								R.drawable.ic_receipt), null, null, null);

		hideSoftKeyboard();

		this.currentValue = this.config.currentEdited;

		// With no edited value there is nothing to show; returning early leaves the view fields
		// unset.
		if (this.currentValue == null) {
			finish();

			return;
		}

		this.detailReasonTextEdit = (EditText) findViewById(R.id.detailReasonTextEdit);
		this.detailPhotoLinearLayout = (LinearLayout) findViewById(R.id.detailPhotoLinearLayout);

		this.detailReasonTextEdit.setText(this.currentValue.reason);

		this.detailSavePhoto = (Button) findViewById(R.id.detailSaveButton);

		this.detailSavePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveData();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not checked: whatever PhotoActivity left in currentPhotoList replaces
		// the active list, chosen by takePhoto exactly as onClick chose it.
		if (this.currentValue.takePhoto) {
			this.currentValue.photos = Configuration.getInstance().currentPhotoList;
		} else {
			this.currentValue.images = Configuration.getInstance().currentPhotoList;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Focus returns when PhotoActivity closes, so this is where the thumbnails pick up the
		// list set in onActivityResult; it also runs after layout, when the container width has
		// been measured.
		actualizePhotos();
	}

	protected void actualizePhotos() {
		// The strip is rebuilt from scratch each time so it matches the list; one RelativeLayout
		// holds every thumbnail so they can overlap.
		this.detailPhotoLinearLayout.removeAllViews();

		RelativeLayout relativeLayout = new RelativeLayout(getBaseContext());

		this.detailPhotoLinearLayout.addView(relativeLayout);

		relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

		// Tapping the empty area opens the photo screen as well.
		relativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DetailActivity.this.onClick();
			}
		});

		// Each thumbnail is a third of the container wide and 0.9 of that tall, and i is the
		// running left offset. Example: width 900 gives dim 300, thumbnails 300x270 at left
		// margins 10, 110, 210, each shifted by dim/3 so they overlap like a fanned stack.
		int dim = this.detailPhotoLinearLayout.getMeasuredWidth() / 3;
		int i = 0;

		// Both branches build the same layout; only the source list differs.
		if (this.currentValue.takePhoto) {
			for (VisualPhoto value : this.currentValue.photos) {
				LinearLayout linearLayout = new LinearLayout(getBaseContext());

				relativeLayout.addView(linearLayout);

				RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(
						dim, (int) (dim * 0.9d));

				linearParams.setMargins(i + 10, 10, 0, 10);

				linearLayout.setLayoutParams(linearParams);

				ImageView imageView = new ImageView(getBaseContext());

				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DetailActivity.this.onClick();
					}
				});

				linearLayout.addView(imageView);

				LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
						-1, -1);

				// The 4px inset leaves a border of the wrapping LinearLayout visible around each
				// bitmap.
				imageParams.setMargins(4, 4, 4, 4);

				imageView.setLayoutParams(imageParams);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setImageBitmap(value.photo);

				i += dim / 3;
			}
		} else {
			for (VisualPhoto value : this.currentValue.images) {
				LinearLayout linearLayout = new LinearLayout(getBaseContext());

				relativeLayout.addView(linearLayout);

				RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(
						dim, (int) (dim * 0.9d));

				linearParams.setMargins(i + 10, 10, 0, 10);

				linearLayout.setLayoutParams(linearParams);

				ImageView imageView = new ImageView(getBaseContext());

				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DetailActivity.this.onClick();
					}
				});

				linearLayout.addView(imageView);

				LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
						-1, -1);

				imageParams.setMargins(4, 4, 4, 4);

				imageView.setLayoutParams(imageParams);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setImageBitmap(value.photo);

				i += dim / 3;
			}
		}

		ImageView imageView = new ImageView(getBaseContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				-2, -2);

		imageView.setImageDrawable(Theme.getThemedColoredDrawable(
				getBaseContext(), R.drawable.ic_add_a_photo));
		// 13 is RelativeLayout.CENTER_IN_PARENT, so the add icon is centred and drawn on top of
		// the thumbnails added before it.
		params.addRule(13);

		relativeLayout.addView(imageView);

		imageView.setLayoutParams(params);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DetailActivity.this.onClick();
			}
		});
	}

	/**
	 * Hands the active list to PhotoActivity through the Configuration singleton rather than the
	 * Intent; request code 0 brings control back to onActivityResult.
	 */
	public void onClick() {
		if (this.currentValue.takePhoto) {
			Configuration.getInstance().currentPhotoList = this.currentValue.photos;
		} else {
			Configuration.getInstance().currentPhotoList = this.currentValue.images;
		}

		startActivityForResult(new Intent(DetailActivity.this,
						PhotoActivity.class), 0);
	}
}
