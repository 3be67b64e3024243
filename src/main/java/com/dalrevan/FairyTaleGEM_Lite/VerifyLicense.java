/*
 * Start-up activity that either opens the game directly or runs a license check first. On every
 * resume with skipLicenseCheck set, it calls startGame. Otherwise it shows a progress dialog and
 * clears errorMessage. It then builds the checker from the salt, package name and the device's
 * ANDROID_ID, and passes a LicenseCallback to its a method. showErrorDialog and showMessageDialog
 * present results with an OK button.
 */
package com.dalrevan.FairyTaleGEM_Lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.a.a.a.a_2;

public class VerifyLicense extends Activity{
	String TAG="VerifyLicense";
	String packageName = "com.dalrevan.FairyTaleGEM_Lite";
	ProgressDialog progressDialog;
	
	/**
	 * Defaults to true, so onResume goes straight to the game.
	 */
	public boolean skipLicenseCheck=true;
	
    // Replace with the application's own random salt.
    private static final byte[] saltBytes = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0
    };
    
    private com.a.a.a.m callback;
    private com.a.a.a.i licenseChecker;
    final int resultOk = 0;
    final int resultDenied = 0;
    final int resultRetry = 1;
    final int resultServerError = 2;
    final int resultNetworkError = 3;
    final int resultTimeout = 4;
    final int resultQuota = 5;
    final int resultUnknown = 6;
    public boolean busy = false;
    public String errorMessage = "";
    public Handler handler = new LicenseHandler(this);
	String statusText;
	String statusDetail;
    /**
     * Finishing right after the start removes this activity from the back stack, so Back in the
     * game doesn't return here.
     */
    public void startGame(){
    	Intent intent = new Intent(this, FairyTaleGEM.class);
        startActivity(intent);
        finish();
    }
    
    /**
     * The status text is placed into a fixed message that asks for a connection.
     */
    final void showErrorDialog(String status_text){
    	new AlertDialog.Builder(this)
    	.setTitle("License Check Error")
    	.setMessage("Error Result :" + status_text 
                + "\nPlease make sure your internet is connected")
        .setPositiveButton("OK", new FinishOnClickListener(this)).show();
    }
    
	final void showMessageDialog(String status_text,String message){
    	new AlertDialog.Builder(this)
    	.setTitle(status_text)
    	.setMessage(message)
        .setPositiveButton("OK", new ExitOnClickListener(this)).show();
    }
	
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    }

    @Override
    public void onCreate(Bundle b){
        super.onCreate(b);
        System.out.println("oncreate");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
    
    @Override
    protected void onResume() {
        super.onResume();

    	// Checked on every resume, so without this flag the check would run again each time.
    	if(skipLicenseCheck) {
            startGame();
    		return;
    	}
    	progressDialog=ProgressDialog.show(this,"","Google license check...",true);
    	errorMessage="";
    	
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        callback = new LicenseCallback(this);
        // Construct the license checker with a policy.
        licenseChecker = new com.a.a.a.i( this
            , new com.a.a.a.v(this,new a_2(saltBytes, getPackageName(), deviceId) )
            , "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoOUHjrHc7q/FcNW2zoOFztoNYKsDvq07eDDPO932lPt8aNXhzBiZyp2iM0E1FJQi6FZ0F4pwp+d0yHK5xPfzP5eZVxfw/8C5TyL6nexC5xTQNt+7n117Y1Ml+WSSq7sm9HXx0hF2F9/60sNbaxNDkTYxIIGLygLZBGcx1R40IRXiikYLAen7xsVYLpmUGi9moRXLRXz+9b4u5XRXpVDZ3TcXtPB9xAr1YRV84OtfMDcNKxNwTgnU8XOxRRvItguR/yNP/3tx1Oijc7EeviGUQW+JSTVtqNgNYFrv6oaghcaECsKDwAlhQ7amf1bTfvwBF4WIsTWDmPrUYe0xacVTbQIDAQAB"
        );
        
        try{
        	licenseChecker.a(callback);
        }
        catch(Exception e){
        	// A failure to start the check is recorded here instead of being thrown.
        	errorMessage="Error at LVL";
        }
    }
}
