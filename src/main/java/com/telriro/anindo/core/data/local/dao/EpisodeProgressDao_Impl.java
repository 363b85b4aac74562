/*
 * Persists and reads per-episode watch progress rows in the episode_progress table through Room,
 * with each method mapping one SQL statement onto a suspend call or a Flow. Writes (upsert, single
 * and batch delete, full clear, pattern cleanup) run inside a database transaction, and the
 * fixed-text ones reuse pooled statements held in fields. Reads bind their arguments, open a
 * cursor, and rebuild EpisodeProgressEntity objects column by column, turning the stored integer
 * flag back into a boolean. The observe methods return Flows that run their query again whenever
 * Room reports a change to episode_progress, so any write made here reaches their collectors.
 */
package com.telriro.anindo.core.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Every method works against the single RoomDatabase passed to the constructor, and the statement
 * helpers built there are reused across calls rather than built per call.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class EpisodeProgressDao_Impl implements EpisodeProgressDao {
  // Database handle used for transactions, queries and statement compilation; every helper field
  // below is bound to this same instance.
  private final RoomDatabase __db;

  // Builds and binds the INSERT OR REPLACE statement used by upsertProgress, mapping all ten
  // entity properties to columns.
  private final EntityInsertionAdapter<EpisodeProgressEntity> __insertionAdapterOfEpisodeProgressEntity;

  // Pooled DELETE-by-episodeUrl statement; callers must acquire it, bind, execute and release it,
  // in that order.
  private final SharedSQLiteStatement __preparedStmtOfDeleteProgress;

  // Pooled statement that deletes every row; it takes no arguments, so it is reused without
  // binding.
  private final SharedSQLiteStatement __preparedStmtOfClearHistory;

  // Pooled statement that deletes rows whose episodeUrl matches any of a fixed set of substring
  // patterns; it takes no arguments.
  private final SharedSQLiteStatement __preparedStmtOfCleanupCorruptedStreamHistory;

  // Only wires up the helper objects; no SQL runs until one of the DAO methods is called.
  public EpisodeProgressDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEpisodeProgressEntity = new EntityInsertionAdapter<EpisodeProgressEntity>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE makes this an upsert: when the new row conflicts with a unique key on the
        // table, the old row is removed and this one is written in its place, so saving the same
        // episode twice leaves one row.
        return "INSERT OR REPLACE INTO `episode_progress` (`episodeUrl`,`animeId`,`animeTitle`,`animePosterUrl`,`episodeTitle`,`episodeNumber`,`playbackPositionMs`,`durationMs`,`isCompleted`,`lastWatchedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final EpisodeProgressEntity value) {
        // Bind indexes 1 to 10 must follow the column order in the INSERT text exactly; reordering
        // either side silently writes values into the wrong columns.
        stmt.bindString(1, value.getEpisodeUrl());
        stmt.bindString(2, value.getAnimeId());
        stmt.bindString(3, value.getAnimeTitle());
        stmt.bindString(4, value.getAnimePosterUrl());
        stmt.bindString(5, value.getEpisodeTitle());
        stmt.bindString(6, value.getEpisodeNumber());
        stmt.bindLong(7, value.getPlaybackPositionMs());
        stmt.bindLong(8, value.getDurationMs());
        // SQLite has no boolean type, so completion is stored as 1 or 0, and the readers below
        // treat any non-zero value as true.
        final int _tmp = value.isCompleted() ? 1 : 0;
        stmt.bindLong(9, _tmp);
        stmt.bindLong(10, value.getLastWatchedAt());
      }
    };
    this.__preparedStmtOfDeleteProgress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The single placeholder is filled with the episode URL in deleteProgress; rows with other
        // URLs are untouched.
        final String _query = "DELETE FROM episode_progress WHERE episodeUrl = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearHistory = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Without a WHERE clause this removes all progress rows, which also makes every open
        // observe Flow emit an empty list.
        final String _query = "DELETE FROM episode_progress";
        return _query;
      }
    };
    this.__preparedStmtOfCleanupCorruptedStreamHistory = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A row is removed if its episodeUrl contains any one of the six substrings; LIKE with
        // leading and trailing % matches anywhere in the string, and SQLite's LIKE ignores case
        // for ASCII letters.
        final String _query = "DELETE FROM episode_progress WHERE episodeUrl LIKE '%cloudflarestorage.com%' OR episodeUrl LIKE '%r2.%' OR episodeUrl LIKE '%/api/hls%' OR episodeUrl LIKE '%X-Amz-%' OR episodeUrl LIKE '%.mp4?%' OR episodeUrl LIKE '%desustream%'";
        return _query;
      }
    };
  }

  // Writes or replaces one progress row; the suspend call completes with Unit once the transaction
  // has ended.
  @Override
  public Object upsertProgress(final EpisodeProgressEntity progress,
      final Continuation<? super Unit> $completion) {
    // The true flag marks this as a write inside a transaction, so Room runs the callable on its
    // transaction executor rather than the caller's thread.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The insert is only kept if setTransactionSuccessful runs first; if insert throws,
        // endTransaction in the finally block rolls it back and the exception reaches the caller.
        __db.beginTransaction();
        try {
          __insertionAdapterOfEpisodeProgressEntity.insert(progress);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes the row for one episode URL; deleting a URL with no row simply changes nothing and
  // still completes normally.
  @Override
  public Object deleteProgress(final String episodeUrl,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The shared statement is bound before the transaction opens and is released in the outer
        // finally, so it returns to the pool even if the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteProgress.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, episodeUrl);
        // Two nested finally blocks keep the order fixed: the transaction ends first, then the
        // statement is released, on both success and failure.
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
          __preparedStmtOfDeleteProgress.release(_stmt);
        }
      }
    }, $completion);
  }

  // Empties the whole table in one transaction; the outer finally returns the pooled statement
  // whether or not the delete succeeds.
  @Override
  public Object clearHistory(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearHistory.acquire();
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
          __preparedStmtOfClearHistory.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes every row whose URL matches the patterns in the constructor's query, in one
  // transaction, so either all matching rows go or, on failure, none do.
  @Override
  public Object cleanupCorruptedStreamHistory(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfCleanupCorruptedStreamHistory.acquire();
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
          __preparedStmtOfCleanupCorruptedStreamHistory.release(_stmt);
        }
      }
    }, $completion);
  }

  // Looks up one episode by URL and completes with its entity, or with null when no row matches.
  @Override
  public Object getProgress(final String episodeUrl,
      final Continuation<? super EpisodeProgressEntity> $completion) {
    final String _sql = "SELECT * FROM episode_progress WHERE episodeUrl = ? LIMIT 1";
    // The query object is taken from Room's pool sized for one argument and must be released after
    // use, which the finally block below does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, episodeUrl);
    // The signal lets Room abort the running query if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag means this read needs no transaction; the cursor is read directly without
    // first being copied.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<EpisodeProgressEntity>() {
      @Override
      @Nullable
      public EpisodeProgressEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name instead of by position, so the mapping does not depend on
          // the table's column order; a missing column throws IllegalArgumentException.
          final int _cursorIndexOfEpisodeUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeUrl");
          final int _cursorIndexOfAnimeId = CursorUtil.getColumnIndexOrThrow(_cursor, "animeId");
          final int _cursorIndexOfAnimeTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "animeTitle");
          final int _cursorIndexOfAnimePosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "animePosterUrl");
          final int _cursorIndexOfEpisodeTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeTitle");
          final int _cursorIndexOfEpisodeNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeNumber");
          final int _cursorIndexOfPlaybackPositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "playbackPositionMs");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final int _cursorIndexOfIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isCompleted");
          final int _cursorIndexOfLastWatchedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastWatchedAt");
          final EpisodeProgressEntity _result;
          // LIMIT 1 yields at most one row; when moveToFirst finds none, the result is null rather
          // than an exception.
          if (_cursor.moveToFirst()) {
            final String _tmpEpisodeUrl;
            _tmpEpisodeUrl = _cursor.getString(_cursorIndexOfEpisodeUrl);
            final String _tmpAnimeId;
            _tmpAnimeId = _cursor.getString(_cursorIndexOfAnimeId);
            final String _tmpAnimeTitle;
            _tmpAnimeTitle = _cursor.getString(_cursorIndexOfAnimeTitle);
            final String _tmpAnimePosterUrl;
            _tmpAnimePosterUrl = _cursor.getString(_cursorIndexOfAnimePosterUrl);
            final String _tmpEpisodeTitle;
            _tmpEpisodeTitle = _cursor.getString(_cursorIndexOfEpisodeTitle);
            final String _tmpEpisodeNumber;
            _tmpEpisodeNumber = _cursor.getString(_cursorIndexOfEpisodeNumber);
            final long _tmpPlaybackPositionMs;
            _tmpPlaybackPositionMs = _cursor.getLong(_cursorIndexOfPlaybackPositionMs);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            final boolean _tmpIsCompleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsCompleted);
            // Reverses the 1/0 encoding used on insert: any non-zero value in isCompleted reads as
            // true.
            _tmpIsCompleted = _tmp != 0;
            final long _tmpLastWatchedAt;
            _tmpLastWatchedAt = _cursor.getLong(_cursorIndexOfLastWatchedAt);
            _result = new EpisodeProgressEntity(_tmpEpisodeUrl,_tmpAnimeId,_tmpAnimeTitle,_tmpAnimePosterUrl,_tmpEpisodeTitle,_tmpEpisodeNumber,_tmpPlaybackPositionMs,_tmpDurationMs,_tmpIsCompleted,_tmpLastWatchedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor and then releasing the pooled query happen on every path, including
          // when mapping a row throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Emits the current list of progress rows for one anime ID, then a fresh list after each change
  // to the table; order is whatever SQLite returns, since the query has no ORDER BY.
  @Override
  public Flow<List<EpisodeProgressEntity>> observeProgressForAnime(final String animeId) {
    final String _sql = "SELECT * FROM episode_progress WHERE animeId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, animeId);
    // The table array tells Room which invalidations to watch; any write to episode_progress, even
    // to rows of another anime, reruns the query and emits a new list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"episode_progress"}, new Callable<List<EpisodeProgressEntity>>() {
      @Override
      @NonNull
      public List<EpisodeProgressEntity> call() throws Exception {
        // Runs each time the Flow queries, using the same bound statement each time, which is why
        // it is not released here.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfEpisodeUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeUrl");
          final int _cursorIndexOfAnimeId = CursorUtil.getColumnIndexOrThrow(_cursor, "animeId");
          final int _cursorIndexOfAnimeTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "animeTitle");
          final int _cursorIndexOfAnimePosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "animePosterUrl");
          final int _cursorIndexOfEpisodeTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeTitle");
          final int _cursorIndexOfEpisodeNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeNumber");
          final int _cursorIndexOfPlaybackPositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "playbackPositionMs");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final int _cursorIndexOfIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isCompleted");
          final int _cursorIndexOfLastWatchedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastWatchedAt");
          // The cursor's row count presizes the list; an empty result gives an empty list, never
          // null.
          final List<EpisodeProgressEntity> _result = new ArrayList<EpisodeProgressEntity>(_cursor.getCount());
          // moveToNext starts before the first row, so the loop visits each row exactly once; each
          // row becomes one entity in cursor order.
          while (_cursor.moveToNext()) {
            final EpisodeProgressEntity _item;
            final String _tmpEpisodeUrl;
            _tmpEpisodeUrl = _cursor.getString(_cursorIndexOfEpisodeUrl);
            final String _tmpAnimeId;
            _tmpAnimeId = _cursor.getString(_cursorIndexOfAnimeId);
            final String _tmpAnimeTitle;
            _tmpAnimeTitle = _cursor.getString(_cursorIndexOfAnimeTitle);
            final String _tmpAnimePosterUrl;
            _tmpAnimePosterUrl = _cursor.getString(_cursorIndexOfAnimePosterUrl);
            final String _tmpEpisodeTitle;
            _tmpEpisodeTitle = _cursor.getString(_cursorIndexOfEpisodeTitle);
            final String _tmpEpisodeNumber;
            _tmpEpisodeNumber = _cursor.getString(_cursorIndexOfEpisodeNumber);
            final long _tmpPlaybackPositionMs;
            _tmpPlaybackPositionMs = _cursor.getLong(_cursorIndexOfPlaybackPositionMs);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            final boolean _tmpIsCompleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsCompleted);
            _tmpIsCompleted = _tmp != 0;
            final long _tmpLastWatchedAt;
            _tmpLastWatchedAt = _cursor.getLong(_cursorIndexOfLastWatchedAt);
            _item = new EpisodeProgressEntity(_tmpEpisodeUrl,_tmpAnimeId,_tmpAnimeTitle,_tmpAnimePosterUrl,_tmpEpisodeTitle,_tmpEpisodeNumber,_tmpPlaybackPositionMs,_tmpDurationMs,_tmpIsCompleted,_tmpLastWatchedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Because the statement must outlive every emission of the Flow, it is returned to the pool
      // only when this callable object is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits all progress rows, most recently watched first, and again after each table change.
  @Override
  public Flow<List<EpisodeProgressEntity>> observeAllProgress() {
    // Ordering is by the stored lastWatchedAt value descending; rows with equal values have no
    // defined order between them.
    final String _sql = "SELECT * FROM episode_progress ORDER BY lastWatchedAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // No arguments are bound, so the statement was acquired with a count of zero and is reused as
    // is for each rerun.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"episode_progress"}, new Callable<List<EpisodeProgressEntity>>() {
      @Override
      @NonNull
      public List<EpisodeProgressEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfEpisodeUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeUrl");
          final int _cursorIndexOfAnimeId = CursorUtil.getColumnIndexOrThrow(_cursor, "animeId");
          final int _cursorIndexOfAnimeTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "animeTitle");
          final int _cursorIndexOfAnimePosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "animePosterUrl");
          final int _cursorIndexOfEpisodeTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeTitle");
          final int _cursorIndexOfEpisodeNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeNumber");
          final int _cursorIndexOfPlaybackPositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "playbackPositionMs");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final int _cursorIndexOfIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isCompleted");
          final int _cursorIndexOfLastWatchedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastWatchedAt");
          final List<EpisodeProgressEntity> _result = new ArrayList<EpisodeProgressEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EpisodeProgressEntity _item;
            final String _tmpEpisodeUrl;
            _tmpEpisodeUrl = _cursor.getString(_cursorIndexOfEpisodeUrl);
            final String _tmpAnimeId;
            _tmpAnimeId = _cursor.getString(_cursorIndexOfAnimeId);
            final String _tmpAnimeTitle;
            _tmpAnimeTitle = _cursor.getString(_cursorIndexOfAnimeTitle);
            final String _tmpAnimePosterUrl;
            _tmpAnimePosterUrl = _cursor.getString(_cursorIndexOfAnimePosterUrl);
            final String _tmpEpisodeTitle;
            _tmpEpisodeTitle = _cursor.getString(_cursorIndexOfEpisodeTitle);
            final String _tmpEpisodeNumber;
            _tmpEpisodeNumber = _cursor.getString(_cursorIndexOfEpisodeNumber);
            final long _tmpPlaybackPositionMs;
            _tmpPlaybackPositionMs = _cursor.getLong(_cursorIndexOfPlaybackPositionMs);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            final boolean _tmpIsCompleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsCompleted);
            _tmpIsCompleted = _tmp != 0;
            final long _tmpLastWatchedAt;
            _tmpLastWatchedAt = _cursor.getLong(_cursorIndexOfLastWatchedAt);
            _item = new EpisodeProgressEntity(_tmpEpisodeUrl,_tmpAnimeId,_tmpAnimeTitle,_tmpAnimePosterUrl,_tmpEpisodeTitle,_tmpEpisodeNumber,_tmpPlaybackPositionMs,_tmpDurationMs,_tmpIsCompleted,_tmpLastWatchedAt);
            _result.add(_item);
          }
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

  // Same as observeAllProgress but capped, so collectors receive at most the 50 newest rows.
  @Override
  public Flow<List<EpisodeProgressEntity>> observeRecentHistory() {
    // LIMIT applies after ORDER BY, so the cap keeps the 50 largest lastWatchedAt values; with 80
    // rows stored, rows 51 to 80 in that order are left out.
    final String _sql = "SELECT * FROM episode_progress ORDER BY lastWatchedAt DESC LIMIT 50";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"episode_progress"}, new Callable<List<EpisodeProgressEntity>>() {
      @Override
      @NonNull
      public List<EpisodeProgressEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfEpisodeUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeUrl");
          final int _cursorIndexOfAnimeId = CursorUtil.getColumnIndexOrThrow(_cursor, "animeId");
          final int _cursorIndexOfAnimeTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "animeTitle");
          final int _cursorIndexOfAnimePosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "animePosterUrl");
          final int _cursorIndexOfEpisodeTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeTitle");
          final int _cursorIndexOfEpisodeNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeNumber");
          final int _cursorIndexOfPlaybackPositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "playbackPositionMs");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final int _cursorIndexOfIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isCompleted");
          final int _cursorIndexOfLastWatchedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastWatchedAt");
          final List<EpisodeProgressEntity> _result = new ArrayList<EpisodeProgressEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EpisodeProgressEntity _item;
            final String _tmpEpisodeUrl;
            _tmpEpisodeUrl = _cursor.getString(_cursorIndexOfEpisodeUrl);
            final String _tmpAnimeId;
            _tmpAnimeId = _cursor.getString(_cursorIndexOfAnimeId);
            final String _tmpAnimeTitle;
            _tmpAnimeTitle = _cursor.getString(_cursorIndexOfAnimeTitle);
            final String _tmpAnimePosterUrl;
            _tmpAnimePosterUrl = _cursor.getString(_cursorIndexOfAnimePosterUrl);
            final String _tmpEpisodeTitle;
            _tmpEpisodeTitle = _cursor.getString(_cursorIndexOfEpisodeTitle);
            final String _tmpEpisodeNumber;
            _tmpEpisodeNumber = _cursor.getString(_cursorIndexOfEpisodeNumber);
            final long _tmpPlaybackPositionMs;
            _tmpPlaybackPositionMs = _cursor.getLong(_cursorIndexOfPlaybackPositionMs);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            final boolean _tmpIsCompleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsCompleted);
            _tmpIsCompleted = _tmp != 0;
            final long _tmpLastWatchedAt;
            _tmpLastWatchedAt = _cursor.getLong(_cursorIndexOfLastWatchedAt);
            _item = new EpisodeProgressEntity(_tmpEpisodeUrl,_tmpAnimeId,_tmpAnimeTitle,_tmpAnimePosterUrl,_tmpEpisodeTitle,_tmpEpisodeNumber,_tmpPlaybackPositionMs,_tmpDurationMs,_tmpIsCompleted,_tmpLastWatchedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Release is deferred to garbage collection for the same reason as in the other observe
      // methods: each rerun needs the statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot version of observeAllProgress: it suspends, reads the whole table once, newest first,
  // and does not react to later changes.
  @Override
  public Object getAllProgressList(
      final Continuation<? super List<EpisodeProgressEntity>> $completion) {
    final String _sql = "SELECT * FROM episode_progress ORDER BY lastWatchedAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Unlike the Flow readers, this runs once, so the finally block releases the query right after
    // the cursor is closed.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EpisodeProgressEntity>>() {
      @Override
      @NonNull
      public List<EpisodeProgressEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfEpisodeUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeUrl");
          final int _cursorIndexOfAnimeId = CursorUtil.getColumnIndexOrThrow(_cursor, "animeId");
          final int _cursorIndexOfAnimeTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "animeTitle");
          final int _cursorIndexOfAnimePosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "animePosterUrl");
          final int _cursorIndexOfEpisodeTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeTitle");
          final int _cursorIndexOfEpisodeNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeNumber");
          final int _cursorIndexOfPlaybackPositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "playbackPositionMs");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final int _cursorIndexOfIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isCompleted");
          final int _cursorIndexOfLastWatchedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastWatchedAt");
          // An empty table yields an empty list rather than null.
          final List<EpisodeProgressEntity> _result = new ArrayList<EpisodeProgressEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EpisodeProgressEntity _item;
            final String _tmpEpisodeUrl;
            _tmpEpisodeUrl = _cursor.getString(_cursorIndexOfEpisodeUrl);
            final String _tmpAnimeId;
            _tmpAnimeId = _cursor.getString(_cursorIndexOfAnimeId);
            final String _tmpAnimeTitle;
            _tmpAnimeTitle = _cursor.getString(_cursorIndexOfAnimeTitle);
            final String _tmpAnimePosterUrl;
            _tmpAnimePosterUrl = _cursor.getString(_cursorIndexOfAnimePosterUrl);
            final String _tmpEpisodeTitle;
            _tmpEpisodeTitle = _cursor.getString(_cursorIndexOfEpisodeTitle);
            final String _tmpEpisodeNumber;
            _tmpEpisodeNumber = _cursor.getString(_cursorIndexOfEpisodeNumber);
            final long _tmpPlaybackPositionMs;
            _tmpPlaybackPositionMs = _cursor.getLong(_cursorIndexOfPlaybackPositionMs);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            final boolean _tmpIsCompleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsCompleted);
            _tmpIsCompleted = _tmp != 0;
            final long _tmpLastWatchedAt;
            _tmpLastWatchedAt = _cursor.getLong(_cursorIndexOfLastWatchedAt);
            _item = new EpisodeProgressEntity(_tmpEpisodeUrl,_tmpAnimeId,_tmpAnimeTitle,_tmpAnimePosterUrl,_tmpEpisodeTitle,_tmpEpisodeNumber,_tmpPlaybackPositionMs,_tmpDurationMs,_tmpIsCompleted,_tmpLastWatchedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Deletes every row whose episodeUrl is in the given list, in one statement and one transaction;
  // URLs with no row are ignored.
  @Override
  public Object deleteProgressList(final List<String> episodeUrls,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The SQL is built per call because the number of placeholders depends on the list size,
        // so no shared pooled statement can be used here.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM episode_progress WHERE episodeUrl IN (");
        final int _inputSize = episodeUrls.size();
        // One placeholder is appended per URL, separated by commas; for a list of three URLs the
        // statement becomes DELETE FROM episode_progress WHERE episodeUrl IN (?,?,?).
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Compiling a fresh statement per call keeps the placeholder count equal to the list size.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // Binding follows list order from index 1 upward, so the nth URL fills the nth
        // placeholder; duplicate URLs just bind the same value twice.
        for (String _item : episodeUrls) {
          _stmt.bindString(_argIndex, _item);
          _argIndex++;
        }
        // Binding happens before the transaction opens; the delete itself either commits as a
        // whole or is rolled back by endTransaction if it throws.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Reports which type converters this DAO needs; the list is empty because every column maps to a
  // String, long or boolean handled directly above.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
