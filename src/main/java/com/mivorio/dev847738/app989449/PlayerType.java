package com.mivorio.dev847738.app989449;

/** How an episode that is not in the cache is played: streamed, or downloaded first. */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
