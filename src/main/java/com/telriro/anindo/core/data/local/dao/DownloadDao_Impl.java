/*
 * Implements DownloadDao with three reusable statements: an insertion adapter for the REPLACE
 * insert, and two shared statements for delete and update. Each write acquires its statement,
 * binds its arguments and runs inside a transaction. It then hands the statement back in an outer
 * finally, whether the write commits or rolls back. getAllDownloads maps the whole table into
 * DownloadEntity values and reruns on every change to downloads.
 */
package com.telriro.anindo.core.data.local.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.telriro.anindo.core.data.local.entity.DownloadEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadDao_Impl implements DownloadDao {
  private final RoomDatabase __db;

  // Created once and reused for every insertDownload call.
  private final EntityInsertionAdapter<DownloadEntity> __insertionAdapterOfDownloadEntity;

  // A SharedSQLiteStatement hands out its cached statement to one caller at a time and creates a
  // fresh one while that one is in use, so overlapping deletes never share bindings.
  private final SharedSQLiteStatement __preparedStmtOfDeleteDownload;

  private final SharedSQLiteStatement __preparedStmtOfUpdateDownload;

  public DownloadDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDownloadEntity = new EntityInsertionAdapter<DownloadEntity>(__db) {
      @Override
      protected String createQuery() {
        // Eleven placeholders in column order; bind below fills them 1 to 11 in the same order.
        return "INSERT OR REPLACE INTO `downloads` (`id`,`animeId`,`animeTitle`,`animeBannerUrl`,`episodeTitle`,`episodeUrl`,`videoUrl`,`quality`,`status`,`progress`,`localFilePath`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final DownloadEntity value) {
        stmt.bindString(1, value.getId());
        stmt.bindString(2, value.getAnimeId());
        stmt.bindString(3, value.getAnimeTitle());
        // The banner is the only nullable column.
        if (value.getAnimeBannerUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAnimeBannerUrl());
        }
        stmt.bindString(5, value.getEpisodeTitle());
        stmt.bindString(6, value.getEpisodeUrl());
        stmt.bindString(7, value.getVideoUrl());
        stmt.bindString(8, value.getQuality());
        stmt.bindString(9, value.getStatus());
        // progress is bound as a long from the entity's int.
        stmt.bindLong(10, value.getProgress());
        stmt.bindString(11, value.getLocalFilePath());
      }
    };
    this.__preparedStmtOfDeleteDownload = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM downloads WHERE id = ?";
      }
    };
    this.__preparedStmtOfUpdateDownload = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only status, progress and localFilePath change; every other column keeps what
        // insertDownload stored.
        return "UPDATE downloads SET status = ?, progress = ?, localFilePath = ? WHERE id = ?";
      }
    };
  }

  @Override
  public Object insertDownload(final DownloadEntity entity,
      final Continuation<? super Unit> $completion) {
    // Runs on the transaction path. An exception from insert skips setTransactionSuccessful, so
    // endTransaction rolls the write back.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfDownloadEntity.insert(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteDownload(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Bound before the transaction begins; the outer finally returns the statement even if
        // beginTransaction itself throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDownload.acquire();
        _stmt.bindString(1, id);
        try {
          __db.beginTransaction();
          try {
            // The affected-row count is discarded, so a delete that matches zero rows is not an
            // error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteDownload.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateDownload(final String id, final String status, final int progress,
      final String localFilePath, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDownload.acquire();
        // The slots follow the SQL text: status, progress and path, then the id in the WHERE
        // clause. For example, updateDownload(id, s, 40, p) binds s, 40, p and id into slots 1 to
        // 4.
        _stmt.bindString(1, status);
        _stmt.bindLong(2, progress);
        _stmt.bindString(3, localFilePath);
        _stmt.bindString(4, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateDownload.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<DownloadEntity>> getAllDownloads() {
    // Acquired once for the life of the flow and released only in finalize, since each change to
    // downloads reruns it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM downloads", 0);
    // Re-runs whenever the downloads table changes, so progress updates reach the library list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"downloads"}, new Callable<List<DownloadEntity>>() {
      @Override
      @NonNull
      public List<DownloadEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved once per run, before the loop, and reused for every row.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAnimeId = CursorUtil.getColumnIndexOrThrow(_cursor, "animeId");
          final int _cursorIndexOfAnimeTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "animeTitle");
          final int _cursorIndexOfAnimeBannerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "animeBannerUrl");
          final int _cursorIndexOfEpisodeTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeTitle");
          final int _cursorIndexOfEpisodeUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeUrl");
          final int _cursorIndexOfVideoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "videoUrl");
          final int _cursorIndexOfQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "quality");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfLocalFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "localFilePath");
          final List<DownloadEntity> _result = new ArrayList<DownloadEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // animeBannerUrl is checked with isNull, so a NULL column becomes a null field; the
            // other strings come from NOT NULL columns.
            _result.add(new DownloadEntity(
                _cursor.getString(_cursorIndexOfId),
                _cursor.getString(_cursorIndexOfAnimeId),
                _cursor.getString(_cursorIndexOfAnimeTitle),
                _cursor.isNull(_cursorIndexOfAnimeBannerUrl) ? null : _cursor.getString(_cursorIndexOfAnimeBannerUrl),
                _cursor.getString(_cursorIndexOfEpisodeTitle),
                _cursor.getString(_cursorIndexOfEpisodeUrl),
                _cursor.getString(_cursorIndexOfVideoUrl),
                _cursor.getString(_cursorIndexOfQuality),
                _cursor.getString(_cursorIndexOfStatus),
                _cursor.getInt(_cursorIndexOfProgress),
                _cursor.getString(_cursorIndexOfLocalFilePath)));
          }
          // Rows come back in whatever order SQLite returns them, because the query has no ORDER
          // BY.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are used; every field is a String, a nullable String or an int.
    return Collections.emptyList();
  }
}
