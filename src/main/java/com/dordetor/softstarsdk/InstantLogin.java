/*
 * Shows the account uid and recovery ID from the launching intent in a full-screen transparent
 * window, saves an image of that layout to the device gallery, and broadcasts a login result when
 * the button is pressed. onCreate reads the extras, picks the layout by the "LoginType" preference
 * and posts takeScreenshot to run after layout. Below Android Q the capture becomes a JPEG file
 * under external storage through saveBitmap, which needs the write permission that onCreate
 * requests and onRequestPermissionsResult follows up on; from Q it goes through
 * saveLayoutScreenshot and saveBitmapNew into MediaStore. The last measured layout size is kept in
 * preferences for captures where the view still reports zero width.
 */
package com.dordetor.softstarsdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class InstantLogin extends Activity {
    public SharedPreferences preferences;
    public String guid;
    public String token;
    public String uid;
    public String recoveryId;
    public Button loginButton;
    /**
     * Resolved by name through getIdentifier at runtime, not through R constants, as are all view
     * ids in onCreate.
     */
    public int layoutId;
    public int screenshotViewId;
    public TextView uidText;
    public TextView pwdText;
    public ConstraintLayout layoutView;
    /**
     * Holds the most recent capture; it is replaced on every capture.
     */
    public Bitmap layoutBitmap;

    /**
     * Runs only from Android Q on, posted by takeScreenshot; renders the layout view into an
     * ARGB_8888 bitmap and passes it to saveBitmapNew for the MediaStore write.
     */
    private void saveLayoutScreenshot() {
        // A nonzero width means the view has been measured, so its size is stored for later
        // captures; otherwise the stored size is read back, defaulting to 1×1 if none was ever
        // saved.
        if (layoutView.getWidth() != 0) {
            this.layoutBitmap = Bitmap.createBitmap(layoutView.getWidth(), layoutView.getHeight(), Bitmap.Config.ARGB_8888);
            this.preferences.edit().putInt("layoutWidth", layoutView.getWidth()).apply();
            this.preferences.edit().putInt("layoutHeight", layoutView.getHeight()).apply();
        }
        else {
            this.layoutBitmap = Bitmap.createBitmap(this.preferences.getInt("layoutWidth", 1), this.preferences.getInt("layoutHeight", 1), Bitmap.Config.ARGB_8888);
        }
        this.layoutBitmap = Bitmap.createBitmap(layoutView.getWidth(), layoutView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(this.layoutBitmap);
        // Places the view at the origin with its own size so draw() paints it from (0,0) into the
        // canvas.
        layoutView.layout(0, 0, layoutView.getWidth(), layoutView.getHeight());
        layoutView.draw(canvas);

        saveBitmapNew(this.layoutBitmap);
    }
    /**
     * Entry point for the capture, called after the first layout or after the write permission is
     * granted.
     */
    public final void takeScreenshot() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (layoutView.getWidth() != 0) {
                this.layoutBitmap = Bitmap.createBitmap(layoutView.getWidth(), layoutView.getHeight(), Bitmap.Config.ARGB_8888);
                this.preferences.edit().putInt("layoutWidth", layoutView.getWidth()).apply();
                this.preferences.edit().putInt("layoutHeight", layoutView.getHeight()).apply();
            }
            else {
                this.layoutBitmap = Bitmap.createBitmap(this.preferences.getInt("layoutWidth", 1), this.preferences.getInt("layoutHeight", 1), Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(this.layoutBitmap);
            layoutView.layout(0, 0, layoutView.getWidth(), layoutView.getHeight());
            layoutView.draw(canvas);
            // The name has minute resolution, so two captures in the same minute get the same file
            // name and the later write replaces the earlier file.
            String date = new SimpleDateFormat("dd-MM-yy_HH_mm").format(new Date());

            String mPath = Environment.getExternalStorageDirectory() + File.separator + "Pictures/Screenshots";
            String imgNameFormat = "/screenshot-" + getAppLabel(this) + "-" + date + ".jpg";
            File file = new File(mPath);

            // If Pictures/Screenshots can't be created, the Screenshots folder at the storage root
            // is tried instead; that second mkdirs result is not checked, and a still missing
            // folder ends in saveBitmap's failure toast.
            if(!file.exists()){
                boolean mkdir = file.mkdirs();
                if (!mkdir) {
                    mPath = Environment.getExternalStorageDirectory() + File.separator + "Screenshots";
                    new File(mPath).mkdirs();
                }
            }
            saveBitmap(mPath, imgNameFormat, this.layoutBitmap);
        }
        else {
            // Posted to the view's queue so the capture runs after any pending layout pass.
            this.layoutView.post(() -> saveLayoutScreenshot());
        }
    }
    /**
     * Inserts a new image row under DCIM in MediaStore, then writes the JPEG at quality 100 into
     * the stream the resolver opens for it. If the insert returns null or no stream opens, nothing
     * is written and no toast is shown.
     */
    private void saveBitmapNew(Bitmap bitmap) {

        ContentResolver resolver = getApplicationContext().getContentResolver();
        String date = new SimpleDateFormat("dd-MM-yy_HH_mm").format(new Date());
        String imgNameFormat = "/screenshot-" + getAppLabel(this) + "-" + date + ".jpg";

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, imgNameFormat);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
        Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try {
            if (imageUri != null) {
                OutputStream imageOutStream = resolver.openOutputStream(imageUri);
                if (imageOutStream != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageOutStream);
                    Toast.makeText(this, "帳號、密碼截圖已存至您的相簿", Toast.LENGTH_SHORT).show();
                    imageOutStream.close();
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            // Only the work inside the null check can throw, so imageUri is non-null here; the
            // half-written row is removed before the failure toast.
            resolver.delete(imageUri, null, null);
            Toast.makeText(this, "截圖未能正確存至您的相簿", Toast.LENGTH_SHORT).show();
        }
    }
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Uid and RecoveryID are displayed; Guid and Token are only passed on in the broadcast.
        Intent intent = this.getIntent();
        this.uid = intent.getStringExtra("Uid");
        this.recoveryId = intent.getStringExtra("RecoveryID");
        this.guid = intent.getStringExtra("Guid");
        this.token = intent.getStringExtra("Token");
        this.preferences = this.getSharedPreferences("Preference", MODE_PRIVATE);

        // LoginType 4 selects the "showidfb" layout; every other value, including the default 0,
        // selects "showuid".
        if (preferences.getInt("LoginType", 0) == 4) {
            layoutId = getResources().getIdentifier("showidfb", "layout",
                    this.getPackageName());
        }
        else {
            layoutId = getResources().getIdentifier("showuid", "layout",
                    this.getPackageName());
        }

        screenshotViewId = getResources().getIdentifier("screenshot", "id",
                this.getPackageName());
        int uidId = getResources().getIdentifier("showUID", "id",
                this.getPackageName());
        int pwdId = getResources().getIdentifier("showPwd", "id",
                this.getPackageName());
        int btnId = getResources().getIdentifier("btnSDKLogin", "id",
                this.getPackageName());

        this.setContentView(this.layoutId);
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        // Together with the empty onBackPressed, this leaves the login button as the only way to
        // close the screen.
        this.setFinishOnTouchOutside(false);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        uidText = findViewById(uidId);
        pwdText = findViewById(pwdId);
        loginButton = findViewById(btnId);

        layoutView = findViewById(screenshotViewId);

        uidText.setText(this.uid);
        // The recovery ID is what is shown in the password field.
        pwdText.setText(this.recoveryId);

        loginButton.setOnClickListener(this::sendLoginSuccess);

        // The permission gate applies only when a uid was passed; with a null uid, or from Android
        // Q on, the capture is posted straight away. Between M and P a missing permission is
        // requested and onCreate returns, so the capture then comes from
        // onRequestPermissionsResult.
        if (this.uid != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                boolean isGrant = true;
                if (checkSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    isGrant = false;
                    ActivityCompat.requestPermissions(this,
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }
                if (!isGrant) {
                    return;
                }
            }
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
                return;
            }
        }

        layoutView.post(this::takeScreenshot); // after the first layout, when the view has its size
    }

    /**
     * For LoginType 4 clears the "firstRunFB" flag, then broadcasts Guid and Token under the
     * success action, limited to this app's package by setPackage, and closes the screen.
     */
    private void sendLoginSuccess(View v) {
        if (preferences.getInt("LoginType", 0) == 4) {
            preferences.edit().putBoolean("firstRunFB", false).apply();
        }
        Intent i = new Intent();
        i.putExtra("Guid", this.guid);
        i.putExtra("Token", this.token);
        i.setAction("com.dordetorSDK.SDK_LOGIN_SUCCESS");
        i.setPackage(getPackageName());
        this.sendBroadcast(i);
        this.finish();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        switch (requestCode) {
            // Request code 1 is the one used by both requests in onCreate; on grant the capture
            // runs directly, and on denial only a toast is shown and the screen stays open.
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeScreenshot();
                } else {
                    Toast.makeText(this, "相簿存取權限錯誤\n截圖未能正確存至您的相簿",
                            Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
    }

    /**
     * Left empty so the back key can't close the screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns the application label for use in screenshot file names, or "Unknown" when the
     * package lookup fails.
     */
    public final String getAppLabel(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName,0);
        } catch (final PackageManager.NameNotFoundException ignored) {}
        return (String) ((applicationInfo != null) ? packageManager.getApplicationLabel(applicationInfo) : "Unknown");
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to path plus imgName; try-with-resources closes
     * the stream, and every failure shows the same failure toast.
     */
    public final void saveBitmap(String path, String imgName, Bitmap bitmap) {

        File imageFile = new File (path, imgName);

        try (FileOutputStream out = new FileOutputStream(imageFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            Toast.makeText(this, "帳號、密碼截圖已存至您的相簿", Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            Toast.makeText(this, "截圖未能正確存至您的相簿", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, "截圖未能正確存至您的相簿", Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {
            Toast.makeText(this, "截圖未能正確存至您的相簿", Toast.LENGTH_SHORT).show();
        }
    }
}
