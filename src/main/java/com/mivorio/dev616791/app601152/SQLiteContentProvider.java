/*
 * Declares an abstract ContentProvider base that holds one Boolean flag kept separately for each
 * thread.
 */
package com.mivorio.dev616791.app601152;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider{
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
