/*
 * Shows a captured photo for review while the screen stays locked in portrait, and lets the user
 * accept it, retake it or cancel. onCreate reads the account type, frame size and photo path from
 * the launching intent, sizes the preview frame, and turns the three buttons to match the current
 * display rotation. After that, OrientationManager callbacks keep the buttons turned to match how
 * the device is held. The listener registered in onCreate is released in onDestroy.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralravel.zalo.nineoldandroids.view.ViewHelper;
import com.ralravel.zalo.zalosdk.common.BitmapHelper;
import com.ralravel.zalo.zalosdk.common.DimensionHelper;
import com.ralravel.zalo.zalosdk.resource.R;

public class ReviewActivity extends BaseActivity implements  OrientationManager.OrientationChangeListener {
    /**
     * Taken from the "path" extra and stays null without it; submit passes it on, while
     * retakePhoto and cancelIt delete the file.
     */
    private String filePath;
    private ImageView frameImage;
    /**
     * Read from the "accType" extra with a default of 0 and forwarded unchanged to whichever
     * activity opens next.
     */
    private int accType;

    private OrientationManager orientationManager;
    private  Button backButton;
    private ImageButton submitButton;
    private Button buttonCancel;
    @Override
    public void onOrientationChanged(int orientation) {
        // 2: landscape, 1: portrait, 3: reverse landscape
        if (orientation == 2) {
            // The window stays portrait and only the buttons turn, so they read upright for the
            // user; landscape (2) turns them by 270 degrees. Values other than 1 to 3 leave the
            // rotation as it was.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);          
            ViewHelper.setRotation(this.backButton, 270);
            ViewHelper.setRotation(this.submitButton, 270.0f);
            ViewHelper.setRotation(this.buttonCancel, 270.0f);
            return;
        }
        if (orientation == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ViewHelper.setRotation(this.backButton, 0.0f);
            ViewHelper.setRotation(this.submitButton, 0.0f);
            ViewHelper.setRotation(this.buttonCancel, 0.0f);
            return;
        }
        if (orientation == 3) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);          
            ViewHelper.setRotation(this.backButton, 90.0f);
            ViewHelper.setRotation(this.submitButton, 90.0f);
            ViewHelper.setRotation(this.buttonCancel, 90.0f);
            return;
        }
    }
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.review_img);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if(getIntent() != null)
        {
            this.accType = getIntent().getIntExtra("accType", 0);
        }
        
        frameImage = (ImageView) findViewById(R.id.frame_image);
        this.submitButton = (ImageButton)findViewById(R.id.submit_ph);
        this.backButton = (Button)findViewById(R.id.button_ba);
        this.buttonCancel = (Button)findViewById(R.id.button_cancel);

        // Sets the starting rotation from the display so the buttons are turned before any
        // orientation callback arrives; ROTATION_180 matches no branch and leaves them as laid
        // out.
        int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
        if(rotation == Surface.ROTATION_90)
        {
            ViewHelper.setRotation(this.backButton, 90.0f);
            ViewHelper.setRotation(this.submitButton, 90.0f);
            ViewHelper.setRotation(this.buttonCancel, 90.0f);
        }
        else if(rotation == Surface.ROTATION_270)
        {
            ViewHelper.setRotation(this.backButton, 270.0f);
            ViewHelper.setRotation(this.submitButton, 270.0f);
            ViewHelper.setRotation(this.buttonCancel, 270.0f);
        }
        else if(rotation == Surface.ROTATION_0)
        {
            ViewHelper.setRotation(this.backButton, 0.0f);
            ViewHelper.setRotation(this.submitButton, 0.0f);
            ViewHelper.setRotation(this.buttonCancel, 0.0f);
        }
        // Registers this activity for orientation callbacks; onDestroy releases it so callbacks
        // stop once the activity is gone.
        orientationManager = OrientationManager.getInstance(this);
        orientationManager.setOrientationChangedListener(this);
        orientationManager.enable();
        
        Intent intent = getIntent();
        if(null != intent)
        {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) frameImage.getLayoutParams();
            // Without size extras the frame falls back to 300 by 200 padding units; for example, a
            // unit of 2 gives a 600 by 400 pixel frame.
            rlp.height = intent.getIntExtra("height", (int)DimensionHelper.getPixelPadding(this)*300);
            rlp.width = intent.getIntExtra("width", (int)DimensionHelper.getPixelPadding(this)*200);

            frameImage.setLayoutParams(rlp);
            
            this.filePath = intent.getStringExtra("path");
        }
    }

    @Override
    protected void onDestroy() {
        orientationManager.release(this);
        super.onDestroy();
    }
 
    public void submit(View v) {
        Intent intent = new Intent(this, PaymentChannelActivity.class);
        // If PaymentChannelActivity is already in the back stack, the activities above it are
        // cleared. The photo file is kept for that screen to use.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("filePath", this.filePath);
        intent.putExtra("accType", this.accType);
        startActivity(intent);
        this.finish();
    }
    
    public void retakePhoto(View v)
    {
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra("accType", this.accType);
        
        // Sends the current frame size back so the camera frame matches it, along with a retake
        // flag.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) frameImage.getLayoutParams();
        intent.putExtra("width", lp.width);
        intent.putExtra("height", lp.height);
        intent.putExtra("retake", true);
        
        startActivity(intent);
        
        // The old photo is deleted only after the camera has been started, so a fresh capture
        // replaces it.
        BitmapHelper.deleteFilePhoto(this.filePath);
        this.finish();
    }
  
    public void cancelIt(View v) {
        // The cancel result only reaches a caller that started this screen for a result.
        setResult(RESULT_CANCELED);
        BitmapHelper.deleteFilePhoto(this.filePath);
        this.finish();
    }
}
