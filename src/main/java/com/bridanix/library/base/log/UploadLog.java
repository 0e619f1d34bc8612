/*
 * Writes crash records into the log table through the content resolver of the Application that
 * BaseExternal.init stores. It therefore cannot run before init.
 */
package com.bridanix.library.base.log;

import com.bridanix.library.base.YyInter;
import com.bridanix.library.base.db.BaseGlobal;
import com.bridanix.library.base.db.LogModel;
import com.bridanix.library.base.singleton.Singleton;

/**
 * Saves log records as rows of tableLog through BaseProvider.
 */
public class UploadLog {
    private static final Singleton<UploadLog> ISingleton = new Singleton<UploadLog>() {
        @Override
        protected UploadLog create() {
            return new UploadLog();
        }
    };

    public static UploadLog get() {
        return ISingleton.get();
    }

    public void saveCrashEx(Throwable e) {
        // One insert per throwable; the row's columns come from LogModel.createCrashLogModel.
        YyInter.application.getContentResolver().insert(BaseGlobal.LOG.getContentUri(),
                LogModel.createCrashLogModel(e).getContentValues());
    }
}
