/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be loaded,
 * using the Radio259112 as the Context.
 */
package com.mivorio.dev847738.app989449;

import android.widget.Toast;

final class Radio259112ToastRunnable implements Runnable {
    private final Radio259112 radio;

    Radio259112ToastRunnable(final Radio259112 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);

        // Show message that we could not load info
        Toast.makeText(this.radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
