package com.evmeno.trafik;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

/**
 * Counts down once and then broadcasts "TIMER_OK"; the receiver restarts it for the next round.
 */
public class MyTimer extends CountDownTimer {

	private Context _context;

	public MyTimer(Context context, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		_context = context;
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}

	@Override
	public void onFinish() {
		Intent nt = new Intent();
		nt.setAction("TIMER_OK");
		_context.sendBroadcast(nt);
	}
}
