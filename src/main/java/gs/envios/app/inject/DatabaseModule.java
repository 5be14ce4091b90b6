/*
 * Binds the persistence interfaces to their SQLite-backed implementations, each as a singleton, so
 * every injection point shares one instance of each, including a single SQLiteOpenHelper.
 */
package gs.envios.app.inject;

import android.database.sqlite.SQLiteOpenHelper;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import gs.envios.app.db.CodeDao;
import gs.envios.app.db.CodeRepositoryImpl;
import gs.envios.app.db.DatabaseHelper;
import gs.envios.app.db.DatabaseRepository;
import gs.envios.app.db.EventDatabase;
import gs.envios.app.db.Repository;
import gs.envios.app.db.TrackDataStore;

public class DatabaseModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(SQLiteOpenHelper.class).to(DatabaseHelper.class).in(Singleton.class);
        bind(CodeDao.class).to(CodeRepositoryImpl.class).in(Singleton.class);
        bind(TrackDataStore.class).to(EventDatabase.class).in(Singleton.class);
        bind(Repository.class).to(DatabaseRepository.class).in(Singleton.class);
    }
}
