/*
 * Implements AppDatabase by creating its SQLite open helper, its table-change tracker and its DAO
 * instances. On first open, the helper runs createAllTables and then onCreate. Every open runs
 * onOpen, which wires up the tracker before user callbacks see the database. Each DAO getter
 * builds its DAO once on this database and returns the same one afterwards. clearAllTables empties
 * all three tables together.
 */
package com.telriro.anindo.core.data.local;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.telriro.anindo.core.data.local.dao.AnimeDao;
import com.telriro.anindo.core.data.local.dao.AnimeDao_Impl;
import com.telriro.anindo.core.data.local.dao.DownloadDao;
import com.telriro.anindo.core.data.local.dao.DownloadDao_Impl;
import com.telriro.anindo.core.data.local.dao.EpisodeProgressDao;
import com.telriro.anindo.core.data.local.dao.EpisodeProgressDao_Impl;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  private volatile AnimeDao _animeDao;

  private volatile EpisodeProgressDao _episodeProgressDao;

  private volatile DownloadDao _downloadDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Delegate version 1 must match the version in @Database. The two closing strings are the
    // identity and legacy hashes that Room records when the file is created and compares on each
    // open, so a database file made with a different schema is refused.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Column names, types and NOT NULL follow the entity classes field by field.
        db.execSQL("CREATE TABLE IF NOT EXISTS `anime` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `posterUrl` TEXT NOT NULL, `rating` TEXT NOT NULL, `type` TEXT NOT NULL, `status` TEXT NOT NULL, `synopsis` TEXT NOT NULL, `genres` TEXT NOT NULL, `provider` TEXT NOT NULL, `url` TEXT NOT NULL, `totalEpisodes` INTEGER NOT NULL, `isBookmarked` INTEGER NOT NULL, `lastUpdated` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `episode_progress` (`episodeUrl` TEXT NOT NULL, `animeId` TEXT NOT NULL, `animeTitle` TEXT NOT NULL, `animePosterUrl` TEXT NOT NULL, `episodeTitle` TEXT NOT NULL, `episodeNumber` TEXT NOT NULL, `playbackPositionMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `isCompleted` INTEGER NOT NULL, `lastWatchedAt` INTEGER NOT NULL, PRIMARY KEY(`episodeUrl`))");
        // downloads.animeBannerUrl is the only nullable column, matching the null binding in
        // DownloadDao_Impl. episode_progress is keyed by episodeUrl, so one episode has at most
        // one progress row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `downloads` (`id` TEXT NOT NULL, `animeId` TEXT NOT NULL, `animeTitle` TEXT NOT NULL, `animeBannerUrl` TEXT, `episodeTitle` TEXT NOT NULL, `episodeUrl` TEXT NOT NULL, `videoUrl` TEXT NOT NULL, `quality` TEXT NOT NULL, `status` TEXT NOT NULL, `progress` INTEGER NOT NULL, `localFilePath` TEXT NOT NULL, PRIMARY KEY(`id`))");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // IF EXISTS lets the drops run on a partly created database without failing. Callbacks
        // hear of the loss only after all three tables are gone.
        db.execSQL("DROP TABLE IF EXISTS `anime`");
        db.execSQL("DROP TABLE IF EXISTS `episode_progress`");
        db.execSQL("DROP TABLE IF EXISTS `downloads`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs after createAllTables on a brand-new file, so callbacks already see all three
        // tables.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The invalidation tracker must see the open database before any flow observes a table.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }
    }, "anindo-schema-1", "anindo-schema-1");
    // The file name comes from the configuration, which carries the name AppDatabase passes to its
    // builder.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views. The three names listed are the only tables that
    // DAO flows can register to observe.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "anime", "episode_progress", "downloads");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread. The three deletes run in one transaction, so a
    // failure leaves every table as it was.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `anime`");
      _db.execSQL("DELETE FROM `episode_progress`");
      _db.execSQL("DELETE FROM `downloads`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public AnimeDao animeDao() {
    // Lock-free path once the DAO exists; the volatile field makes the constructed DAO visible to
    // other threads.
    if (_animeDao != null) {
      return _animeDao;
    }
    // Rechecked under the lock, so concurrent first calls all share one AnimeDao_Impl.
    synchronized (this) {
      if (_animeDao == null) {
        _animeDao = new AnimeDao_Impl(this);
      }
      return _animeDao;
    }
  }

  @Override
  public EpisodeProgressDao episodeProgressDao() {
    if (_episodeProgressDao != null) {
      return _episodeProgressDao;
    }
    synchronized (this) {
      // The same once-only creation as animeDao, for the progress DAO.
      if (_episodeProgressDao == null) {
        _episodeProgressDao = new EpisodeProgressDao_Impl(this);
      }
      return _episodeProgressDao;
    }
  }

  @Override
  public DownloadDao downloadDao() {
    if (_downloadDao != null) {
      return _downloadDao;
    }
    synchronized (this) {
      // The same once-only creation, for the download DAO.
      if (_downloadDao == null) {
        _downloadDao = new DownloadDao_Impl(this);
      }
      return _downloadDao;
    }
  }
}
