package com.mivorio.dev847738.app989449;

/**
 * Delete listener for callers that take no action on the result, such as removing a merged cache
 * file.
 */
final class NoOpDeleteListener implements DeleteFileTask.DeleteResultListener {
    final AudioCacheService service;
    final String path;

    NoOpDeleteListener(AudioCacheService service, String path){
        this.service = service;
        this.path = path;
    }

    @Override
    public void onResult(boolean successOrFailure) {
        // This particular operation doesn't really care about the result.
    }
}
