/*
 * Deprecated activity base class that reports each lifecycle step to the Dynatrace Callback and
 * then hands it to AppCompatActivity, so existing subclasses get the same lifecycle handling with
 * monitoring added.
 */
package android.support.v7.app;

import android.os.Bundle;

import com.dynatrace.android.callback.Callback;

@Deprecated
public class ActionBarActivity extends AppCompatActivity {
    /**
     * Callback is notified before super runs, so its record of the step comes ahead of the base
     * class handling it; every override below keeps that order.
     */
    protected void onCreate(Bundle savedInstanceState) {
        Callback.onCreate(this);
        super.onCreate(savedInstanceState);
    }
    protected void onDestroy() {
        Callback.onDestroy(this);
        super.onDestroy();
    }
    protected void onPause() {
        Callback.onPause(this);
        super.onPause();
    }
    protected void onPostCreate(Bundle savedInstanceState) {
        Callback.onPostCreate(this);
        super.onPostCreate(savedInstanceState);
    }
    protected void onPostResume() {
        Callback.onPostResume(this);
        super.onPostResume();
    }
    protected void onRestart() {
        Callback.onRestart(this);
        super.onRestart();
    }
    protected void onResume() {
        Callback.onResume(this);
        super.onResume();
    }
    protected void onStart() {
        Callback.onStart(this);
        super.onStart();
    }
    protected void onStop() {
        Callback.onStop(this);
        super.onStop();
    }
}
