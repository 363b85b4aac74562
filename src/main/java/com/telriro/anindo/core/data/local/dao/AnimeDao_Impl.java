/*
 * Implements AnimeDao on a RoomDatabase using three private helpers. __getOne runs a one-argument
 * query and maps the first row or returns null. __getList maps every row once. __observeList wraps
 * a query in a flow that reruns it on every change to the anime table. All row mapping goes
 * through __readAll and the cursor converter, so a column change touches only the SQL, the bind
 * order and the converter, and all three must change together. Writes go through one insertion
 * adapter whose statement replaces any row with the same id.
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
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.telriro.anindo.core.data.local.entity.AnimeEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AnimeDao_Impl implements AnimeDao {
  // The database every query and transaction here runs against, as passed in by AppDatabase_Impl.
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE statement and reuses it for every upsert.
  private final EntityInsertionAdapter<AnimeEntity> __insertionAdapterOfAnimeEntity;

  public AnimeDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAnimeEntity = new EntityInsertionAdapter<AnimeEntity>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE rewrites the whole row, so callers carry the stored bookmark flag over
        // themselves.
        return "INSERT OR REPLACE INTO `anime` (`id`,`title`,`posterUrl`,`rating`,`type`,`status`,`synopsis`,`genres`,`provider`,`url`,`totalEpisodes`,`isBookmarked`,`lastUpdated`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholders 1 to 13 follow the column list in createQuery; moving a column in one place
      // but not the other writes values into the wrong columns. isBookmarked is stored as 1 or 0
      // because the column is an INTEGER.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final AnimeEntity value) {
        stmt.bindString(1, value.getId());
        stmt.bindString(2, value.getTitle());
        stmt.bindString(3, value.getPosterUrl());
        stmt.bindString(4, value.getRating());
        stmt.bindString(5, value.getType());
        stmt.bindString(6, value.getStatus());
        stmt.bindString(7, value.getSynopsis());
        stmt.bindString(8, value.getGenres());
        stmt.bindString(9, value.getProvider());
        stmt.bindString(10, value.getUrl());
        stmt.bindLong(11, value.getTotalEpisodes());
        stmt.bindLong(12, value.isBookmarked() ? 1 : 0);
        stmt.bindLong(13, value.getLastUpdated());
      }
    };
  }

  // Runs on Room's transaction path. If insert throws, endTransaction runs without
  // setTransactionSuccessful, and the write is rolled back.
  @Override
  public Object upsertAnime(final AnimeEntity anime, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfAnimeEntity.insert(anime);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsertAnimeList(final List<AnimeEntity> list,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // One transaction for the whole list: either every row is written or none is.
        __db.beginTransaction();
        try {
          // The list form of insert runs the same statement once per element. An empty list writes
          // nothing and still commits.
          __insertionAdapterOfAnimeEntity.insert(list);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getAnimeById(final String id, final Continuation<? super AnimeEntity> $completion) {
    // Looks up by the primary key, so at most one row can match; an unknown id gives null.
    return __getOne("SELECT * FROM anime WHERE id = ? LIMIT 1", id, $completion);
  }

  @Override
  public Object getAnimeByUrl(final String url,
      final Continuation<? super AnimeEntity> $completion) {
    return __getOne("SELECT * FROM anime WHERE url = ? LIMIT 1", url, $completion);
  }

  @Override
  public Object findAnimeByTitle(final String pattern,
      final Continuation<? super AnimeEntity> $completion) {
    // The caller supplies the % wildcards; SQLite's LIKE ignores ASCII case.
    return __getOne("SELECT * FROM anime WHERE title LIKE ? LIMIT 1", pattern, $completion);
  }

  @Override
  public Object getAllAnime(final Continuation<? super List<AnimeEntity>> $completion) {
    return __getList("SELECT * FROM anime", $completion);
  }

  @Override
  public Object getBookmarkedAnimeList(
      final Continuation<? super List<AnimeEntity>> $completion) {
    // The same SQL as observeBookmarkedAnime, read once instead of observed.
    return __getList("SELECT * FROM anime WHERE isBookmarked = 1 ORDER BY lastUpdated DESC", $completion);
  }

  @Override
  public Flow<List<AnimeEntity>> observeBookmarkedAnime() {
    // Takes no arguments. The acquired statement lives as long as the flow, because every table
    // change reruns it.
    return __observeList(RoomSQLiteQuery.acquire("SELECT * FROM anime WHERE isBookmarked = 1 ORDER BY lastUpdated DESC", 0));
  }

  @Override
  public Flow<List<AnimeEntity>> observeAllAnime() {
    return __observeList(RoomSQLiteQuery.acquire("SELECT * FROM anime", 0));
  }

  @Override
  public Flow<AnimeEntity> observeAnimeById(final String id) {
    // Bound once here, so every rerun of the flow looks up the same id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM anime WHERE id = ? LIMIT 1", 1);
    _statement.bindString(1, id);
    // Emits null while no row has this id, then the row each time the table changes.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"anime"}, new Callable<AnimeEntity>() {
      @Override
      @Nullable
      public AnimeEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // moveToFirst is false on an empty result, which is where the null emission comes from.
          return _cursor.moveToFirst() ? __entityCursorConverter_comTelriroAnindoCoreDataLocalEntityAnimeEntity(_cursor) : null;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement goes back to the pool only when the callable is garbage collected, not
        // when collection of the flow stops.
        _statement.release();
      }
    });
  }

  private Object __getOne(final String _sql, final String arg,
      final Continuation<? super AnimeEntity> $completion) {
    // A pooled statement with one bind slot; every caller of this helper passes exactly one string
    // argument.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, arg);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AnimeEntity>() {
      @Override
      @Nullable
      public AnimeEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // At most one row is read, and with LIMIT 1 in each query the cursor never holds more.
          return _cursor.moveToFirst() ? __entityCursorConverter_comTelriroAnindoCoreDataLocalEntityAnimeEntity(_cursor) : null;
        } finally {
          _cursor.close();
          // Released after the cursor is closed, so a one-shot statement goes back to the pool as
          // soon as its single read is done.
          _statement.release();
        }
      }
    }, $completion);
  }

  private Object __getList(final String _sql,
      final Continuation<? super List<AnimeEntity>> $completion) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AnimeEntity>>() {
      @Override
      @NonNull
      public List<AnimeEntity> call() throws Exception {
        try {
          return __readAll(_statement);
        } finally {
          // Released even when mapping throws, unlike the observed statements, which must stay
          // bound for reruns.
          _statement.release();
        }
      }
    }, $completion);
  }

  private Flow<List<AnimeEntity>> __observeList(final RoomSQLiteQuery _statement) {
    return CoroutinesRoom.createFlow(__db, false, new String[] {"anime"}, new Callable<List<AnimeEntity>>() {
      @Override
      @NonNull
      public List<AnimeEntity> call() throws Exception {
        // Rereads the whole result on every invalidation; any write to anime reruns it, even one
        // that touches an unrelated row.
        return __readAll(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  private List<AnimeEntity> __readAll(final RoomSQLiteQuery _statement) {
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The capacity is sized to the row count; an empty table gives an empty list, never null.
      final List<AnimeEntity> _result = new ArrayList<AnimeEntity>(_cursor.getCount());
      // A fresh cursor starts before the first row, so moveToNext visits every row, including the
      // first.
      while (_cursor.moveToNext()) {
        _result.add(__entityCursorConverter_comTelriroAnindoCoreDataLocalEntityAnimeEntity(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  // Columns are looked up by name, so SELECT * tolerates any column order.
  private AnimeEntity __entityCursorConverter_comTelriroAnindoCoreDataLocalEntityAnimeEntity(
      @NonNull final Cursor _cursor) {
    // getColumnIndexOrThrow throws if a column is missing from the result. Any nonzero
    // isBookmarked reads as true; totalEpisodes is read as an int and lastUpdated as a long.
    return new AnimeEntity(
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "id")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "title")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "posterUrl")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "rating")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "type")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "status")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "synopsis")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "genres")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "provider")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "url")),
        _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "totalEpisodes")),
        _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "isBookmarked")) != 0,
        _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated")));
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Empty because every column maps to a String, int, boolean or long without a type converter.
    return Collections.emptyList();
  }
}
