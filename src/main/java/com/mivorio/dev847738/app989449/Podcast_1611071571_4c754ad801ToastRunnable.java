package com.mivorio.dev847738.app989449;

import android.widget.Toast;

/**
 * Posted for the Podcast_1611071571_4c754ad801 owner when track info cannot be fetched: removes
 * dialog 3 and shows the unable_to_get_track_info toast.
 */
final class Podcast_1611071571_4c754ad801ToastRunnable implements Runnable {
    final Podcast_1611071571_4c754ad801 owner;

    Podcast_1611071571_4c754ad801ToastRunnable(Podcast_1611071571_4c754ad801 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
