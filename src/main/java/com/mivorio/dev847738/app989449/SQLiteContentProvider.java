package com.mivorio.dev847738.app989449;

import android.content.ContentProvider;

/**
 * A content provider that uses SQLite as a backend database
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * ThreadLocal gives each thread its own flag, and it starts as null.
     */
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
