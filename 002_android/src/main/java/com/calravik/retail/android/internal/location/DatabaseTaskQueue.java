/*
 * Defers database work until a connection has been opened on a background thread. While no open
 * has finished, submit and enqueue both queue tasks, and submit also starts the open task if none
 * exists. When the open finishes, queued tasks run in order on the main thread. A successfully
 * opened database is then closed and the state reset, so the next submit opens it again.
 */
package com.calravik.retail.android.internal.location;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.calravik.retail.android.internal.storage.DatabaseHelper;
import com.calravik.retail.android.internal.util.Logger;

import java.util.LinkedList;

public class DatabaseTaskQueue implements ListenerRegistry {

    private final DatabaseHelper dbOpener;
    private final Context context;

    /**
     * Holds tasks waiting for an open. onPostExecute drains them first-in, first-out.
     */
    private final LinkedList<DeferredTask> pendingTasks = new LinkedList<DeferredTask>();
    private boolean initialized = false;
    /**
     * Non-null from the first submit until a successful close resets it, so at most one open runs
     * at a time.
     */
    private DbInitTask initTask = null;

    public DatabaseTaskQueue(DatabaseHelper dbOpener, Context context) {
        this.context = context;
        this.dbOpener = dbOpener;
    }

    public final void submit(DeferredTask task) {
        if(!initialized) {
            pendingTasks.add(task);
            if(initTask == null) {
                initTask = this.new DbInitTask();
                initTask.execute();
            }
        } else {
            // Once initialized, tasks run inline on the calling thread instead of being queued.
            task.run();
        }
    }

    /**
     * Queues the same way as submit but never starts an open. A task queued here before any
     * submit waits until one starts it.
     */
    public final void enqueue(DeferredTask task) {
        if(!initialized) {
            pendingTasks.add(task);
        } else {
            task.run();
        }
    }

    public final boolean isActive() {
        // True while an open is pending or tasks are waiting. For example, a task added by enqueue
        // before any submit leaves initTask null but still makes this true.
        return (initTask != null && !initialized) || !pendingTasks.isEmpty();
    }

    private class DbInitTask extends AsyncTask<Void,Void,Void> {
        private SQLiteDatabase database;

        private DbInitTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // This runs off the main thread. If the open throws, database stays null.
                this.database = dbOpener.open();
            } catch (Exception e) {
                Logger.error(context, "Plot/BasicDatabaseInitializationService", "Unable to initialize DB", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Set before the drain so that a task which submits more work from inside run()
            // executes that work at once, rather than queuing it behind the loop.
            initialized = true;

            try {
                try {
                    while(!pendingTasks.isEmpty()) {
                        DeferredTask task = pendingTasks.removeFirst();
                        task.run();
                    }
                } finally {
                    // After a successful open, the DB is closed and state is reset, so the next
                    // submit opens it again. If the open failed, initialized stays true and
                    // later tasks run without a new open.
                    if(database != null) {
                        try {
                            database.close();
                            initialized = false;
                            initTask = null;
                        } catch (Exception e) {
                            Logger.error(context, "Plot/BasicDatabaseInitializationService", "Failed to close DB connection", e);
                        }
                    }
                }
            } catch (Throwable e) {
                Logger.error(context, "Plot/BasicDatabaseInitializationService", "Unhandled exception in onPostExecute", e);
            }
        }
    }
}
