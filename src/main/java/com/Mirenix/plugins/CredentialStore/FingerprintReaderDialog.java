/*
 * Shows a fingerprint prompt bound to the caller's CryptoObject and reports the outcome through
 * FingerprintReaderCallback. Scanning starts in onResume and stops in onPause through a
 * CancellationSignal. A match dismisses the dialog and hands back the authorised cipher. The
 * cancel and passcode buttons stop the scan, dismiss and call back. Layout, ids and strings are
 * looked up by name under the package name that CredentialStorePlugin stored, so that plugin must
 * be initialized first.
 */
package com.Mirenix.plugins.CredentialStore;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.Mirenix.R;

import javax.crypto.Cipher;

public class FingerprintReaderDialog extends DialogFragment {

    public interface FingerprintReaderCallback {
        void onAuthenticationSuccess(Cipher cipher);
        void onAuthenticationCancelled();
        void onSwitchToPasscode();
    }

    private static final String TAG = "FingerprintReaderDialog";
    private FingerprintReaderCallback mCallback;
    private Button mCancelButton;
    private Button mPasscodeButton;
    private CancellationSignal mCancellationSignal;
    private FingerprintManagerCompat.CryptoObject mCryptoObject ;
    private FingerprintManagerCompat mFingerprintManager;
    private TextView mFingerprintHint;

	/**
	 * Errors and help messages only update the hint text and leave the dialog open without any
	 * callback; a non-matching finger shows a hint while scanning goes on.
	 */
	final FingerprintManagerCompat.AuthenticationCallback mAuthenticationCallback = new FingerprintManagerCompat.AuthenticationCallback() {
		
	    @Override
	    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            
		    // This is the cipher from mCryptoObject, now authorised by the match, so it can
		    // decipher the stored secret.
		    Cipher cipher = result.getCryptoObject().getCipher();
		     // Dismissed before the callback, so the dialog is gone by the time the plugin sends
		     // its result.
		     FingerprintReaderDialog.this.dismiss();

            //Pass back the cipher to use
		    FingerprintReaderDialog.this.mCallback.onAuthenticationSuccess(cipher);

		}

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            FingerprintReaderDialog.this.mFingerprintHint.setText(errString);
        }

        @Override
        public void onAuthenticationHelp(int errMsgId, CharSequence errString) {
            FingerprintReaderDialog.this.mFingerprintHint.setText(errString);

        }

	    @Override
	    public void onAuthenticationFailed() {
	        int resId = getResources().getIdentifier("fingerprint_no_match_hint", "string", CredentialStorePlugin.getPackageName());

	        FingerprintReaderDialog.this.mFingerprintHint.setText(resId);
	    }
    };

    /**
     * Used by the framework to recreate the dialog after the process was killed. The request it
     * served is gone then, so onCreate dismisses it.
     */
    public FingerprintReaderDialog() {
    }

    /**
     * The CryptoObject is used for every scan this dialog starts, and callback receives each
     * outcome.
     */
    public FingerprintReaderDialog(FingerprintManagerCompat.CryptoObject cryptoObject, FingerprintReaderCallback callback) {
        mCryptoObject = cryptoObject;
        mCallback = callback;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // don't destroy this object on screen rotate, since we do not want to repeat the fingerprint scan.
        this.setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light_Dialog);

        mFingerprintManager = FingerprintManagerCompat.from(getActivity());

        if (mCallback == null) {
            dismiss();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        String pkgName = CredentialStorePlugin.getPackageName();
        int resId;

        // Resources are found by name at runtime, so the layout and ids must exist in the host app
        // under these names.
        resId = getResources().getIdentifier("fingerprint_reader_dialog", "layout", pkgName );
        rootView = inflater.inflate(resId, container, false );

        resId = getResources().getIdentifier("buttonPanel", "id", pkgName );
        View v = rootView.findViewById(resId);
        // Focus goes to the button panel when the view is created.
        v.requestFocus();

        resId = getResources().getIdentifier("cancel_button", "id", pkgName );
        mCancelButton = (Button) rootView.findViewById(resId);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { cancel(); }
        });

        resId = getResources().getIdentifier("passcode_dialog_button", "id", pkgName );
        mPasscodeButton = (Button) rootView.findViewById(resId);
        mPasscodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { switchToPasscodeDialog(); }
        });

        int statusId = getResources().getIdentifier("fingerprint_status", "id", pkgName );
        int textId = getResources().getIdentifier("fingerprint_hint", "string", pkgName );

        mFingerprintHint  = (TextView) rootView.findViewById(statusId);
        mFingerprintHint.setText(textId);


        
        return rootView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        enableFingerprintReader();

    }

    @Override
    public void onPause() {
        super.onPause();
        disableFingerprintReader();
    }


    /**
     * A fresh signal on each resume, because a cancelled CancellationSignal cannot be reused for a
     * new scan.
     */
    private void enableFingerprintReader() {
        mCancellationSignal = new CancellationSignal();
        mFingerprintManager.authenticate(mCryptoObject, 0 /* flags */, mCancellationSignal, mAuthenticationCallback, null);
    }

    private void disableFingerprintReader() {
        // The null check makes a second call harmless: after switchToPasscodeDialog or cancel, the
        // following onPause finds nothing to cancel.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    /**
     * The scan is stopped and the dialog dismissed before the callback, which may launch the
     * confirm-credential screen.
     */
    private void switchToPasscodeDialog() {
        disableFingerprintReader();
        dismiss();

        mCallback.onSwitchToPasscode();
    }


    private void cancel() {

        disableFingerprintReader();
        dismiss();

        // After this the plugin ends the pending call with "Authentication Cancelled".
        mCallback.onAuthenticationCancelled();
    }



}
