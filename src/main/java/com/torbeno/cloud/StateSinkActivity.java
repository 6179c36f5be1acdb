/*
 * Activity that also declares NativeStateSink; being abstract, each concrete subclass must
 * implement the sink methods.
 */
package com.torbeno.cloud;

import android.app.Activity;

public abstract class StateSinkActivity extends Activity implements NativeStateSink {}
